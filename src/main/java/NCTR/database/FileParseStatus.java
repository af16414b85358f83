package NCTR.database;

/**
 *
 * Status information about a file parse.
 * 
 */

class FileParseStatus
{
  /**
    Whether or not there's more file data available for reading.
  */
  public boolean more_file_data_available;

  /**
    Number of successfully read lines from the last batch.
  */
  public int success_line_count;

  /**
    Number of lines from the last batch that failed to be read.
  */
  public int failed_line_count;
}
