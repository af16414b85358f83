/*
 * Builds a database schema description from an XML document. The constructor parses and validates
 * the document with JDOM, and reads driver, connect string and name from the root element. It then
 * fills the inherited maps of per-table field descriptions and display fields and, when present,
 * the list of foreign key paths. Every element under table-list is read as a table and every
 * element under fk-path-list as a path, whatever its name.
 */
package NCTR.sql.swing.database;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Schema loaded at runtime from an XML description of a database:
 * its tables, fields, display fields and foreign key paths.
 */
public class RuntimeXMLLoadedSchema extends AbstractSchema
{
  /**
   * SAX parser class used when the caller names none.
   */
  static final String DEFAULT_SAX_PARSER = "org.apache.xerces.parsers.SAXParser";

  /**
   * For each table element, builds one Field per field child in document order and stores the
   * array under the table's name, so a repeated table name replaces the earlier entry. Each table
   * needs a field-list and each field a numeric length, otherwise reading throws.
   */
  protected void processTableElements(List lte)
    throws IOException
  {
    Iterator ite = lte.iterator();
    while (ite.hasNext()) {
      Element e = (Element)ite.next();
      // TABLE NAME
      // ----------
      String t_nat = e.getChildText("name");

      // FIELDS
      // ------
      Element flist = e.getChild("field-list");
      List lfe = flist.getChildren("field");
      Field[] lof = new Field[lfe.size()];
      for (int z=0;z<lfe.size();z++) {
        Element fe = (Element)lfe.get(z);

        // fn = field name
        String fn_nat = fe.getChildText("name");

        String dn = fe.getChildText("display-name");
        int jdbc_type = jdbcTypeFromTypeName(fe.getChildText("type"));
        int fl = Integer.parseInt(fe.getChildText("length"));

        // These four flags are true when the child element is present at all; its text is ignored.
        boolean ic = fe.getChild("is-calculated")!=null;
        boolean nn = fe.getChild("is-known-to-be-not-nullable")!=null;
        boolean id = fe.getChild("is-dynamic")!=null;
        boolean ik = fe.getChild("is-key")!=null;

        // These optional values come back null when the element is absent.
        String gs = fe.getChildText("generating-sequence");

        String fr = fe.getChildText("foreign-table-refd");

        String pr = fe.getChildText("primary-key-refd");

        lof[z] = new Field(fn_nat,
                                dn,
                                jdbc_type,
                                fl,
                                ic,
                                nn,
                                id,
                                ik,
                                gs,
                                fr,
                                pr);
      }
      map_table_to_field_info.put(t_nat,lof);

      // NAMED DATA COLUMNS PER TABLE
      // ----------------------------
      Element del = e.getChild("display-field-list");
      // A table gets a display-field entry only when it lists at least one display field;
      // otherwise no key is added for it.
      if (del!=null) {
        List ldfe = del.getChildren("display-field");
        if (ldfe.size()>0) {
          String[] lofns = new String[ldfe.size()];
          for (int z=0;z<ldfe.size();z++) {
            Element ithDE = (Element)ldfe.get(z);
            lofns[z] = ithDE.getText();
          }
          display_fields_map.put(t_nat,lofns);
        }
      }
    }
  }

  /**
   * Replaces fk_paths with a new list holding one inner list per path element; each inner list
   * holds that path's nodes in document order.
   */
  protected void addFkPaths(List lfke)
    throws IOException
  {
    // initialize a spot to place what we find
    this.fk_paths = new ArrayList(40);
    Iterator fkpath_e = lfke.iterator();
    while (fkpath_e.hasNext()) {
      // a new inner list for every path
      List this_list = new ArrayList();
      Element fke = (Element)fkpath_e.next();
      List fln = fke.getChildren("fk-path-node");
      Iterator nit = fln.iterator();
      while (nit.hasNext()) {
        Element node = (Element)nit.next();
        String nolen = node.getChildText("table-name");
        String fknName = node.getChildText("fk-next");
        String npkName = node.getChildText("next-pk-refd");
        String fkpName = node.getChildText("fk-prev");
        String ppkName = node.getChildText("prev-pk-refd");
        String tnName_nat = nolen;
        this_list.add(new FkPathNode(tnName_nat,fknName,npkName,fkpName,ppkName));
      }
      this.fk_paths.add(this_list);
    }
  }

  /**
   * Matches by suffix, so a qualified name such as "java.sql.Types.INTEGER" gives Types.INTEGER.
   * Because each suffix begins with "Types.", "Types.CHAR" does not match "...Types.VARCHAR" and
   * "Types.TIME" does not match "...Types.TIMESTAMP", so the order of the checks does not matter.
   * A bare "INTEGER" or any unlisted name throws IllegalArgumentException.
   */
  protected int jdbcTypeFromTypeName(String tn)
  {
    if (tn.endsWith("Types.TINYINT")) {
      return java.sql.Types.TINYINT;
    }
    if (tn.endsWith("Types.SMALLINT")) {
      return java.sql.Types.SMALLINT;
    }
    if (tn.endsWith("Types.INTEGER")) {
      return java.sql.Types.INTEGER;
    }
    if (tn.endsWith("Types.BIGINT")) {
      return java.sql.Types.BIGINT;
    }
    if (tn.endsWith("Types.FLOAT")) {
      return java.sql.Types.FLOAT;
    }
    if (tn.endsWith("Types.REAL")) {
      return java.sql.Types.REAL;
    }
    if (tn.endsWith("Types.DOUBLE")) {
      return java.sql.Types.DOUBLE;
    }
    if (tn.endsWith("Types.DECIMAL")) {
      return java.sql.Types.DECIMAL;
    }
    if (tn.endsWith("Types.NUMERIC")) {
      return java.sql.Types.NUMERIC;
    }
    if (tn.endsWith("Types.CHAR")) {
      return java.sql.Types.CHAR;
    }
    if (tn.endsWith("Types.VARCHAR")) {
      return java.sql.Types.VARCHAR;
    }
    if (tn.endsWith("Types.LONGVARCHAR")) {
      return java.sql.Types.LONGVARCHAR;
    }
    if (tn.endsWith("Types.BIT")) {
      return java.sql.Types.BIT;
    }
    if (tn.endsWith("Types.DATE")) {
      return java.sql.Types.DATE;
    }
    if (tn.endsWith("Types.TIME")) {
      return java.sql.Types.TIME;
    }
    if (tn.endsWith("Types.TIMESTAMP")) {
      return java.sql.Types.TIMESTAMP;
    }
    throw new IllegalArgumentException("Unrecognized jdbc type: "+tn);
  }

  // ORGANIZING THE DATA IN THE SCHEMA
  // ---------------------------------

  public RuntimeXMLLoadedSchema(Reader fh)
    throws JDOMException, IOException
  {
    this(fh,null);
  }

  public RuntimeXMLLoadedSchema(Reader r, String parser)
    throws JDOMException, IOException
  {
    if (parser==null) {
      parser = DEFAULT_SAX_PARSER;
    }
    // The second argument turns validation on, so a document that fails validation is rejected
    // with a JDOMException before any schema data is read.
    SAXBuilder builder = new SAXBuilder(parser,true);
    Document d = builder.build(r);
    Element schema = d.getRootElement();
    this.jdbcDriver = schema.getChildText("jdbc-driver");
    this.jdbcConnectString = schema.getChildText("jdbc-connect-string");
    this.schemaName = schema.getChildText("name");

    // Created before the table elements are read, since processTableElements only adds to these
    // maps.
    this.display_fields_map = new HashMap();
    this.map_table_to_field_info = new HashMap();

    processTableElements(schema.getChild("table-list").getChildren());

    // the fk-path-list element is optional
    Element fpl = schema.getChild("fk-path-list");
    // When fk-path-list is absent, addFkPaths is not called and fk_paths is not assigned here.
    if (fpl!=null) {
      addFkPaths(fpl.getChildren());
    }
  }

}
