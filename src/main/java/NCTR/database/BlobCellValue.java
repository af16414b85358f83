package NCTR.database;

import NCTR.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Holds the value for a table cell, which is being edited by a
 * BlobCellEditor.
 */
public class BlobCellValue {

    /** If this value was obtained from a File, then that File is here. */
    private File fileValue;

    /** If this value was obtained from a Blob, then that blob is here. */
    private Blob blobValue;

    /** If this value was obtained from a Blob, then this is a string
     *  summarizing the length of the blob data. */
    private String blobValueSummary;



    /**
     * Create the cell value from a file.
     */
    public BlobCellValue(File fileValue) {
        // A value holds exactly one of a file or a blob, never both. This constructor makes the
        // file the non-null one.
        if (fileValue == null) {
            throw new IllegalArgumentException("BlobCellValue() passed null file");
        }
        this.fileValue = fileValue;
    }

    /**
     * Create the cell value from a blob.
     */
    public BlobCellValue(Blob blobValue) {
        if (blobValue == null) {
            throw new IllegalArgumentException("BlobCellValue() passed null blob");
        }
        this.blobValue = blobValue;
        // The summary is computed once at construction and refreshed only by writeFileToBlob or an
        // explicit call; other changes to the blob leave it stale.
        updateBlobContentsSummary();
    }

    /**
     * Update the summary of the length of the blob contents.
     */
    public void updateBlobContentsSummary() {
        if (blobValue != null) {
            try {
                long blobLen = blobValue.length();
                // Sizes are truncated to whole units, so 1,572,864 bytes shows as "<1 Mb>" and
                // 1,500 bytes shows as "<1 Kb>".
                if (blobLen >= (1024 * 1024)) {
                    blobValueSummary = "<" + (blobLen / (1024 * 1024)) + " Mb>";
                } else if (blobLen >= 1024) {
                    blobValueSummary = "<" + (blobLen / (1024)) + " Kb>";
                } else {
                    blobValueSummary = "<" + blobLen + " bytes>";
                }
            } catch (SQLException sqlEx) {
                blobValueSummary = "Error asking for data length";
            }
        } else {
            blobValueSummary = "";
        }
    }

    /**
     * If the File value was set, return it.  Returns file to import into the
     * database to replace cell's blob value.
     */
    public File getFileValue() {
        return fileValue;
    }

    /**
     * If the Blob value was set, return it. Returns descriptor for cell's blob value.
     */
    public Blob getBlobValue() {
        return blobValue;
    }

    /**
     * Get an input stream for the blob value or null if this isn't
     * displaying a blob. If the blob is in a zipped form then
     * we unzip it as we read it. Returns stream for data unzipped.
     */
    public InputStream getBlobValueAsStream() throws SQLException, IOException {
        // Special case null blob value.
        if (blobValue == null) {
            return null;
        }

        // Allow for data to be stored in zipped form. If the BLOB appears to
        // start with a zip header, then assume its been zipped and use a
        // stream that uncompresses it as it reads it out of the blob.
        InputStream blobInputStream = null;
        try {
            // The stream is opened and read as a zip to test the header. Only entries named with
            // the auto-zip prefix count as zipped, so ordinary zip files stored as blobs are
            // returned raw.
            blobInputStream = blobValue.getBinaryStream();
            ZipInputStream zipInputStream = new ZipInputStream(blobInputStream);
            ZipEntry entry = zipInputStream.getNextEntry();
            String entryName = entry != null ? entry.getName() : null;
            boolean apparentlyZipped = (entryName != null &&
                        entryName.startsWith(FileUtilities.AUTOZIPPED_ENTRY_PREFIX));
            if (apparentlyZipped) {
                return zipInputStream;
            }

            // Wasn't zipped after all.
            blobInputStream.close();
            return blobValue.getBinaryStream();

        } catch (ZipException ex) {
            // Wasn't zipped after all.
            blobInputStream.close();
            return blobValue.getBinaryStream();
        }
    }

    /**
     * Read the contents of the given file into the blob value for
     * this object.
     */
    public void writeFileToBlob(File inputFile)
            throws IOException, SQLException {
        // This writes through the blob locator, so a value built from a File, which has a null
        // blob, cannot use it.
        FileUtilities.writeFileToBlob(blobValue, inputFile);
        updateBlobContentsSummary();
    }

    /**
     * Return a string version of the blob value, which for our purposes
     * is just a summary of its length.
     */
    public String toString() {
        if (fileValue != null) {
            // A pending file takes precedence in the label over any blob summary.
            return "<Pending: " + fileValue.getName() + ">";

        } else {
            return blobValueSummary != null ? blobValueSummary : "?";
        }
    }
}
