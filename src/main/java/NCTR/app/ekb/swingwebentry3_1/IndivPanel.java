/*
 * Shows one compound in two stacked rows. The upper row pairs a structure drawing with a grid of
 * read-only property fields and a name list. The lower row pairs a graphical activity profile with
 * an experiment table. The constructor only builds the empty layout. Later, fillCmpInfo and
 * fillCmpSynonym fill the upper row from TKB.compound through the caller's JDBC connection, and
 * fillCmpExpInfo picks one experiment's rows out of a TableEdit and hands them to addExpTable. The
 * widget fields let the fill methods and the getters reach the same instances the constructor
 * placed.
 */
package NCTR.app.ekb.swingwebentry3_1;

import NCTR.database.TableEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.openscience.jchempaint.molPanel;

public class IndivPanel extends JPanel
{
   /**
    * Layout and constraints of the property grid cp, shared between the constructor and
    * addComponent.
    */
   GridBagLayout gbl;
   GridBagConstraints gbc;
   int rowCount;
   JScrollPane name_scroll;
   JTextArea nameText;
   Dimension dim;
   JPanel cp;
   JPanel sp;
   JPanel trt_panel;
   JPanel cmp_panel;
   JPanel expPanel;

   VBChartPanel gap_panel;
   JPanel struc_panel;

   JTextField casTxt;
   JTextField nciTxt;
   JTextField edkbTxt;

   JTextField smileTxt;
   JTextField formulaTxt;

   JTextField weightTxt;
   JTextField solTxt;

   public IndivPanel(Dimension dimension)
   {
     super(true);
     gbl = new GridBagLayout();
     gbc = new GridBagConstraints();
     this.dim = dimension;
     

	 // text fields for cas, nci, edkb numbers and other compound properties ------------------
	 casTxt = new JTextField();
	 casTxt.setEditable(false);
	 // One text line's height in the field's own font is reused as the preferred height of every
	 // property field, so the fields differ in width but all stay one line tall.
	 int h = casTxt.getFontMetrics(casTxt.getFont()).getHeight();
	 casTxt.setPreferredSize(new Dimension(100, h));

	 nciTxt = new JTextField();
	 nciTxt.setEditable(false);
	 nciTxt.setPreferredSize(new Dimension(100, h));

	 edkbTxt = new JTextField();
	 edkbTxt.setEditable(false);
	 edkbTxt.setPreferredSize(new Dimension(100, h));

	 smileTxt = new JTextField();
	 smileTxt.setEditable(false);
	 smileTxt.setPreferredSize(new Dimension(300, h));

	 formulaTxt = new JTextField();
	 formulaTxt.setEditable(false);
	 formulaTxt.setPreferredSize(new Dimension(100, h));

	 weightTxt = new JTextField();
	 weightTxt.setEditable(false);
	 weightTxt.setPreferredSize(new Dimension(160, h));

	 solTxt = new JTextField();
	 solTxt.setEditable(false);
	 solTxt.setPreferredSize(new Dimension(100, h));
    //----------------------------------------------------------------------------------------

     Color color = Color.blue.darker();
     // The panel stacks cmp_panel over trt_panel, and each of them asks for half of the given
     // height.
     setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

     cmp_panel = new JPanel();
     trt_panel = new JPanel();

     Font aFont = new Font("Arial", Font.BOLD, 14);
     Color tC = Color.black;
     cmp_panel.setLayout(new BoxLayout(cmp_panel, BoxLayout.X_AXIS));
     trt_panel.setLayout(new BoxLayout(trt_panel, BoxLayout.X_AXIS));

     cmp_panel.setPreferredSize(new Dimension(dim.width, dim.height/2));
     trt_panel.setPreferredSize(new Dimension(dim.width, dim.height/2));
     add(cmp_panel);
     add(trt_panel);

     struc_panel = new JPanel();
     struc_panel.setToolTipText("Visual representation of queried chemical");

     // chemical structure picture, filled in fillCmpInfo()
     struc_panel.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "STRUCTURE",
         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     sp = new JPanel( new BorderLayout());
     sp.add("Center", struc_panel);
     // The upper row gives 3/8 of the width to the structure and 5/8 to the grid. Dividing before
     // multiplying drops the remainder: a width of 810 gives 101*3 = 303 and 101*5 = 505, which is
     // 2 pixels short of 810.
     sp.setPreferredSize(
        new Dimension((dim.width/8)*3, dim.height/2));
     sp.setToolTipText("Visual representation of queried chemical");

     cp = new JPanel();
     cp.setLayout(gbl);
     cp.setPreferredSize(
        new Dimension((dim.width/8)*5, dim.height/2));
     cmp_panel.add(sp);
     cmp_panel.add(cp);

	 //  CAS No, NCI No, EDKB No -------------------------------------------------------

    // CAS number
     JPanel pcas = new JPanel();
     // Each property box asks for a fifth of the width and an eighth of the height. The SMILE box
     // asks for two fifths because it spans two grid columns.
     pcas.setBorder( new TitledBorder( BorderFactory.createLineBorder(color), "CAS-No",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     pcas.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
	 pcas.add(casTxt);

     JPanel pnci = new JPanel();
	 pnci.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "NCI-No",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     pnci.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
     pnci.add(nciTxt);

     JPanel petox = new JPanel();
	 petox.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "EDKB-No",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     petox.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
     petox.add(edkbTxt);

     JPanel smile = new JPanel();
	 smile.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "SMILE",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     smile.setPreferredSize(new Dimension((dim.width/5)*2, dim.height/8));
     smile.add(smileTxt);

     JPanel sfm = new JPanel();
	 sfm.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "FORMULA",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     sfm.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
     sfm.add(formulaTxt);

     JPanel snwt = new JPanel();
	 snwt.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "MOL-WEIGHT",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     snwt.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
     snwt.add(weightTxt);

     JPanel sol = new JPanel();
	 sol.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "SOLUBILITY",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     sol.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
     sol.add(solTxt);

     nameText = new JTextArea();
     nameText.setEditable(false);
     nameText.setLineWrap(false);
     // This heading is only shown until fillCmpSynonym replaces the whole text with setText.
     nameText.append("list of compound name and synonyms: \n");
     name_scroll = new JScrollPane(nameText);
     // The size is the scroll pane's, so the text area grows with the names and scrolls.
     name_scroll.setPreferredSize(new Dimension((dim.width/5)*2, dim.height/4));
     name_scroll.setBorder(new TitledBorder(BorderFactory.createLineBorder(color), "NAME & SYNONYMS",
		                TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));

     name_scroll.setVisible(true);
     // BOTH is set once on the shared gbc and carried into every later addComponent call, so each
     // box stretches to fill its grid cell.
     gbc.fill = GridBagConstraints.BOTH;

     // graphical activity profile
     gap_panel = new VBChartPanel();
     gap_panel.setToolTipText("Graphical porfile of queried chemical. >0 : Active; 0 to -2 : Weak; <-2 : Inactive");
     gap_panel.setPreferredSize(new Dimension((dim.width/8)*3, dim.height/2));
     System.err.println("gap_panel width is " + ((dim.width/8)*3) + " height=" + (dim.height/2));
	 gap_panel.addMouseListener( new MouseAdapter()
     {
          public void mouseClicked(MouseEvent e)
          {
            // Clicks are passed on only while gap_panel.numLabels is nonzero, so clicks on an
            // empty profile do nothing. The listener sits on gap_panel itself, so e.getX() and
            // e.getY() are already in the profile's own coordinates.
            if(gap_panel.numLabels != 0 )
              gap_panel.mouseDown(e, e.getX(), e.getY());
          }
     } );

     // Wrapping the profile in a scroll pane lets it scroll when its preferred size is larger than
     // the visible area.
     JScrollPane aScroll = new JScrollPane(gap_panel);
     aScroll.setBorder(new TitledBorder(BorderFactory.createLineBorder(color), "GRAPHIC ACTIVITY PROFILE",
    	         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));

     JPanel gpanel = new JPanel( new BorderLayout() );
     gpanel.setBackground (Color.white);
     gpanel.add("Center", aScroll);
     gpanel.setPreferredSize(new Dimension((dim.width/8)*3, dim.height/2));
	 System.err.println("gap_panel width is " + ((dim.width/8)*2));
     gpanel.setToolTipText("Graphical activity profile of queried chemical");
     

     // experiment panel ==================================================
     expPanel = new JPanel();
     // The panel holds only its border until addExpTable switches its layout to BorderLayout and
     // puts a table in it.
     expPanel.setToolTipText("Click on Ref. for citation");
     expPanel.setPreferredSize(new Dimension((dim.width/8)*5, dim.height/2));

	 // table for multiple experiments, filled in addExpTable()
     expPanel.setBorder( new TitledBorder(BorderFactory.createLineBorder(color), "EXPERIMENT",
		         TitledBorder.LEFT, TitledBorder.TOP, aFont, tC));
     trt_panel.add(gpanel);
     trt_panel.add(expPanel);
     

     // grid layout of the compound information panel ---------------------------------------------

	 gbc.weightx = 1.0;
     gbc.weighty = 1.0;
     addComponent( pcas, gbl, gbc, 0, 0, 1, 1);
     addComponent( pnci, gbl, gbc, 0, 1, 1, 1);
     addComponent( petox, gbl, gbc, 0, 2, 1, 1);
	 addComponent( snwt, gbl, gbc, 0, 3, 1, 1);

     gbc.weightx = 2.0;
     gbc.weighty = 2.0;
     addComponent( name_scroll, gbl, gbc, 1, 0, 2, 2);

     gbc.weightx = 2.0;
     gbc.weighty = 1.0;
     addComponent( smile, gbl, gbc, 1, 2, 2, 1);

	 gbc.weightx = 1.0;
     gbc.weighty = 1.0;
     addComponent( sfm, gbl, gbc, 1, 3, 1, 1);
     addComponent( sol, gbl, gbc, 2, 3, 1, 1);
   }

   /**
    * Places m in cp at column i and row j, spanning k columns and l rows.
    * GridBagLayout.setConstraints stores its own copy of gbc, so the caller can change and reuse
    * one gbc object between calls. The component always goes into cp, so the gbl passed in must be
    * cp's layout.
    */
   void addComponent(Component m, GridBagLayout gbl, GridBagConstraints gbc, 
        int i, int j, int k, int l)
   {
     gbc.gridx = i;
     gbc.gridy = j;
     gbc.gridwidth = k;
     gbc.gridheight = l;
     gbl.setConstraints(m, gbc);
     cp.add(m);
   }

   /** Add the table for individual query  */
   public void addExpTable(final Vector expRows, final String colName[], final Class colClass[],
          Vector radios)
   {

     // The previous table is removed first, so repeated calls replace the table instead of
     // stacking new ones.
     expPanel.removeAll();
     expPanel.setLayout( new BorderLayout() );

     // The model reads expRows by reference, not as a copy. Each element is a Vector indexed by
     // column, and it must have at least colName.length entries.
     AbstractTableModel tableModel = new AbstractTableModel()
     {
        public int getRowCount()
        {
          return expRows.size();
        }

        public int getColumnCount()
        {
          return colName.length;
        }

        public Class getColumnClass(int column)
        {
          return colClass[column];
        }

        public String getColumnName(int column)
        {
          return colName[column];
        }

        public boolean isCellEditable(int row, int column)
        {
          // Only column 4 can be edited, so clicks on that cell reach the editor built from
          // radios; every other cell is display only. In fillCmpExpInfo, column 4 is "Reference".
          if (column != 4)
          {
            return false;
          }
          else
          {
            return true;
          }
        }

        public Object getValueAt(int row, int column)
        {
          return ((Vector)expRows.elementAt(row)).elementAt(column);
        }
      };

     final JTable queryTable = new JTable(tableModel);
	 // JTable finds the column by the identifier that getColumnName supplies, so colName must
	 // contain "Reference", or getColumn throws IllegalArgumentException. The renderer paints the
	 // component stored in each cell. The editor receives radios, which fillCmpExpInfo fills with
	 // one reference vector per table row, in the same order.
	 TableColumn scoreColumn1 = queryTable.getColumn( "Reference" );
     scoreColumn1.setCellRenderer( new JComponentCellRenderer() ); 
     scoreColumn1.setCellEditor( new JComponentCellEditor(radios) );

     JScrollPane s = new JScrollPane(queryTable);
     s.setColumnHeaderView(queryTable.getTableHeader());

     expPanel.add("Center", s);
    } // END OF addExpTable()

   /** Fill and display the experiment information of the given experiment id in expPanel
    */
   public void fillCmpExpInfo(TableEdit tab, HashMap colList, int intExpr )
   {
     BevelBorder border = new BevelBorder(BevelBorder.RAISED);

     // Rows are scanned from the first data row to the last, both ends included. A start index of
     // -1 makes the method return early, leaving any earlier table in expPanel untouched.
     int startRowIndex = tab.getFirstDataRowIndex();
     int endRowIndex = tab.getLastDataRowIndex();

     // assay infomation
     int cmpNameIndex   = ((TableColumn)colList.get("ID")).getModelIndex();
     int v_ldIndex      = ((TableColumn)colList.get("ENDPOINT_VALUE")).getModelIndex();
     int ed_ptIndex     = ((TableColumn)colList.get("ENDPOINT_NAME")).getModelIndex();
     int ays_nmIndex    = ((TableColumn)colList.get("ASSAY_NAME")).getModelIndex();
     int ays_tpIndex    = ((TableColumn)colList.get("ASSAY_CLASS_NAME")).getModelIndex();
     int acvIndex       = ((TableColumn)colList.get("ACTIVITY_CATEGORY")).getModelIndex();
     // species information
     int acehyl_ids     = ((TableColumn)colList.get("SPECIES_STRAIN")).getModelIndex();
     // reference information
     int titleIndex     = ((TableColumn)colList.get("TITLE")).getModelIndex();
     int setyearIndex   = ((TableColumn)colList.get("LAB_UNIVERSITY")).getModelIndex();
     int expIndex       = ((TableColumn)colList.get("AUTHORS")).getModelIndex();
     int journalIndex   = ((TableColumn)colList.get("JOURNAL")).getModelIndex();
     int refyearIndex   = ((TableColumn)colList.get("VOLUME_NUMBER")).getModelIndex();
     int noAspIndex     = ((TableColumn)colList.get("START_PAGE")).getModelIndex();
     int nameIndex      = ((TableColumn)colList.get("YEAR")).getModelIndex();

     String act = "";
     String ep = "";

     String ld = "";  // endpoint value
     String type_name = "";

     int cnt_assays = 0;

     String assayRef = "";
     JButton expButton = null;

     // rows of the assay table
     Vector ro = new Vector(5);
     Vector isoCol = new Vector(5, 5);

     // reference information of each row
     Vector co2 = new Vector(6, 6);
     Vector confCol = new Vector(6);

     // If any needed column index is -1, the method returns without building a table.
     if (startRowIndex == -1 || v_ldIndex == -1 || ed_ptIndex == -1 ||
           ays_nmIndex == -1 || cmpNameIndex == -1 || ays_tpIndex == -1 ||
           acvIndex == -1 || acehyl_ids == -1 || titleIndex == -1 ||
           journalIndex == -1 || expIndex == -1 || setyearIndex == -1 ||
           refyearIndex == -1 || noAspIndex == -1 || nameIndex == -1)
     {
       return;
     }

     // collect the rows belonging to the requested experiment id
     for (int i = startRowIndex; i <= endRowIndex; i++)
     {
       Object aCmp = tab.getModel().getValueAt(i, cmpNameIndex);
       String exp_no = "";
       if (aCmp != null)
       {
         exp_no = aCmp.toString ();
         if ( exp_no.length() != 0 )
         {
           // A non-empty ID must parse as an integer. Otherwise Integer.valueOf throws
           // NumberFormatException, and this method does not catch it. Null or empty IDs are
           // skipped.
           if ((Integer.valueOf( exp_no ).intValue()) == intExpr )
           {
             // Matching rows are numbered from 1, so the third match is labelled "Exp.3".
             cnt_assays ++;

             // endpoint value
             Object aV = tab.getModel().getValueAt(i, v_ldIndex);
               // ld is reset for each row, so a null endpoint value shows as empty rather than as
               // the previous row's value.
               ld = "";
               if (aV != null)
               {
                 ld= aV.toString ();
               }

             // These casts need the columns to hold String or null; any other type throws
             // ClassCastException.
             assayRef = (String)tab.getModel().getValueAt(i, ays_nmIndex);
             ep       = (String)tab.getModel().getValueAt(i, ed_ptIndex);
             act = "=";

             type_name = (String)tab.getModel().getValueAt(i, ays_tpIndex);
             String model_num  = (String)tab.getModel().getValueAt(i, acvIndex);

             ro.addElement("Exp."+cnt_assays);
             ro.addElement(assayRef);
             // The endpoint cell joins name, "=" and value: "LD50" with "12" gives "LD50=12". A
             // null name gives "null=12", from Java string concatenation.
             ro.addElement(ep+act+ld);
             ro.addElement(model_num);

             // Each row gets its own new button as its Reference cell, and JComponentCellRenderer
             // paints that button.
             expButton = new JButton("Ref. Button");
             expButton.setBorder( border );
             expButton.setToolTipText("Click button for Bibliography");

             ro.addElement(expButton);
             isoCol.addElement(ro);
             // A fresh vector is started after each row. Reusing one vector would make every table
             // row share the same elements.
             ro = new Vector(5);

             // title, lab, authors, journal, volume, start page, year
             String aTitle   = (String)tab.getModel().getValueAt(i, titleIndex);
             String lab      = (String)tab.getModel().getValueAt(i, setyearIndex);
             String authors  = (String)tab.getModel().getValueAt(i, expIndex);
             String journal  = (String)tab.getModel().getValueAt(i, journalIndex);
             String volume   = (String)tab.getModel().getValueAt(i, refyearIndex);
             String startPage= (String)tab.getModel().getValueAt(i, noAspIndex);
             String year     = (String)tab.getModel().getValueAt(i, nameIndex);

             confCol.addElement(aTitle);
             confCol.addElement(lab);
             confCol.addElement(authors);
             confCol.addElement(journal);
             confCol.addElement(volume);
             confCol.addElement(startPage);
             confCol.addElement(year);

             co2.addElement(confCol);
             // confCol is renewed for the same reason as ro. Both vectors are appended in the same
             // branch, so entry n of co2 belongs to row n of isoCol.
             confCol = new Vector(6);
           }
         }
       }
     }  // end of for

     // Each column class matches the type stored at that position in the rows: four strings, then
     // the row's JButton.
     addExpTable( isoCol,
           new java.lang.String [] {"Exp No", "Assay Type",
                   "EndPoint Value", "Activity Category", "Reference" },
           new java.lang.Class [] {  String.class,
                   String.class,
                   String.class,
                   String.class,
                   JButton.class },
          co2 );

   } // END OF fillCmpExpInfo()


   /** Fill the synonyms list in the name text area and display it
    */
   public void fillCmpSynonym(Connection con, int cmpId, String name)
   {
     // The query can return several rows, each holding one synonym.
     String select = "SELECT Synonyms FROM TKB.compound WHERE CorpId = " + cmpId;

     Statement stmt = null;
     ResultSet rs = null;

     try
     {
       stmt = con.createStatement();
       rs = stmt.executeQuery(select);

       // The given name comes first, then each synonym on its own line. A null synonym is added as
       // the text "null".
       String aSynonyms = name + "\n";
       while(rs.next())
       {
         String syn = rs.getString(1);
         aSynonyms = aSynonyms + syn + "\n";
       }

       nameText.setText(aSynonyms);
       nameText.setCaretPosition(0); // else the caret at the end scrolls the names to their end
       name_scroll.revalidate();
       // After revalidate, both scroll bars go back to 0 so the view starts at the top-left corner
       // with the name.
       name_scroll.getVerticalScrollBar().setValue(0);
       name_scroll.getHorizontalScrollBar().setValue(0);
       // paintImmediately paints the scroll pane at once instead of waiting for the queued
       // repaint.
       name_scroll.paintImmediately(name_scroll.getBounds());
       this.repaint();
       System.err.println("repaint parent");
     }
     catch(SQLException e)
     {
       // SQL errors are only printed, and the text area keeps what it showed before.
       System.err.println(e);
     }
     finally
     {
       // The result set is closed before its statement. Errors raised while closing are ignored.
       try {
         if (rs != null) rs.close();
         if (stmt != null) stmt.close();
       } catch (SQLException sqlEx) { }
     }
   } // END OF fillCmpSynonym()

   /** Fill compound information (CAS No, NCI No, EDKB No, etc.) and display the structure
    */
   public void fillCmpInfo(Connection con, int cmpId)
   {

	  // Values are read back by position, 1 to 7, in this select order. Reordering the columns
	  // here means changing the getString and getFloat indexes to match.
	  String select = "SELECT Cas, Nci_Id, " +
        "Nctr_Id, MolWeight, Smiles, Formula, WaterSolu FROM " +
        "TKB.compound WHERE Corpid = " + cmpId;

      Statement stmt = null;
      ResultSet rs = null;

      try
      {
        stmt = con.createStatement();
        rs = stmt.executeQuery(select);

        // Only the first row is used. If there is no row, every field and the structure drawing
        // keep their previous content.
        if (rs.next())
        {
          String aCas    = rs.getString(1);
          setCasLabel(aCas);

          String aNci    = rs.getString(2);
          nciTxt.setText(aNci);

          String aNctr   = rs.getString(3);
          edkbTxt.setText(aNctr);

          // JDBC getFloat returns 0 for SQL NULL, so a missing weight shows as "0.0".
          float aWeight    = rs.getFloat(4);
          weightTxt.setText("" + aWeight);

          String aSmi    = rs.getString(5);
          smileTxt.setText(aSmi);

          String aForm   = rs.getString(6);
          formulaTxt.setText(aForm);

          String aRN    = rs.getString(7);
          solTxt.setText(aRN);

		  // Draw the structure; the old picture is removed first, also for a compound with none.
		  struc_panel.removeAll();
		  if(aSmi!=null && aSmi.length()>0) {
			System.out.println("!!!!smiles="+aSmi);
			molPanel myMolPanel = new molPanel(aSmi);
			// This local sp is a new scroll pane inside struc_panel. It hides the field sp, which
			// holds struc_panel itself.
			JScrollPane sp = new JScrollPane(myMolPanel.chemPaintPanel());
			struc_panel.add(sp);
		  }

        }

      }
      catch(SQLException e)
      {
        System.err.println(e);
      }
      finally
      {
        try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }
        catch (SQLException sqlEx) { }
      }
   } // END OF fillCmpInfo

   // get aGAPPanel
   public VBChartPanel getGAPPanel()
   {
     return gap_panel;
   }

   // get nameText area
   public JTextArea getNameTextArea()
   {
     return nameText;
   }

   // get name_scroll panel
   public JScrollPane getNameScrollPane()
   {
     return name_scroll;
   }

   public JTextField getCasLabel()
   {
     return casTxt;
   }

   /**
    * Used by fillCmpInfo for the CAS field; it also repaints the whole panel.
    */
   public void setCasLabel(String aStr)
   {
     casTxt.setText(aStr);
     this.repaint();
   }

   public JTextField getNciLabel()
   {
     return nciTxt;
   }

   public JTextField getNctrLabel()
   {
     return edkbTxt;
   }

   public JTextField getSmileLabel()
   {
     return smileTxt;
   }

   public JTextField getFormulaLabel()
   {
     return formulaTxt;
   }

   public JTextField getWeightLabel()
   {
     return weightTxt;
   }

   public JTextField getSolLabel()
   {
     return solTxt;
   }

   // end of class
}
