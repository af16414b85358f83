/*
 * Mutable holder for one column's metadata: name, display name, numeric type code, length, flags
 * for calculated, not-nullable, dynamic and key columns, the generating sequence, and the
 * referenced foreign table and key. clone makes a shallow copy through Object.clone, so the copy
 * shares its strings.
 */
package NCTR.sql.swing.database;

public class Field implements Cloneable {
  public String name;
  public String display_name;
  public int type;
  public int length;
  public boolean is_calculated;
  public boolean is_known_to_be_not_nullable;
  public boolean is_dynamic;
  public boolean is_key;
  public String generating_sequence;
  public String foreign_table_refd;
  public String primary_key_refd;
  
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  public Field() {}
  
  /**
   * Delegates with is_calculated set to false; callers that need a calculated column use the
   * longer constructor.
   */
  public Field(String name, String display_name, int type, int length, 
               boolean is_known_to_be_not_nullable,
               boolean is_dynamic, boolean is_key, String generating_sequence,
               String foreign_table_refd,
               String primary_key_refd) {
    this(name, display_name, type, length, false, is_known_to_be_not_nullable, is_dynamic,
         is_key, generating_sequence, foreign_table_refd, primary_key_refd);
  }
  
  public Field(String name, String display_name, int type, int length, 
               boolean is_calculated, 
               boolean is_known_to_be_not_nullable,
               boolean is_dynamic, boolean is_key, String generating_sequence,
               String foreign_table_refd, String primary_key_refd) {
    this.name = name;
    this.display_name = display_name;
    this.type = type;
    this.length = length;
    this.is_calculated = is_calculated;
    this.is_known_to_be_not_nullable = is_known_to_be_not_nullable;
    this.is_dynamic = is_dynamic;
    this.is_key = is_key;
    this.generating_sequence = generating_sequence;
    this.foreign_table_refd = foreign_table_refd;
    this.primary_key_refd = primary_key_refd;
  }
}
