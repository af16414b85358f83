package NCTR.database;

/**
 *
 * A class of the fields / columns of a database table.
 * 
 */

public class Field implements Cloneable
{
  /** Field / column name. */
  public String name;

  /** A shortened name, for display to the user only. */
  public String display_name;

  /** Whether or not field is hidden in QBE mode. */
  public boolean is_hidden;

  /** Field data type, eg: Types.CHAR */
  public int type;

  /** Field length. */
  public int length;

  /** Is it a calculated field? */
  public boolean is_calculated;

  /** Are the field values known to be strictly non-null? */
  public boolean is_known_to_be_not_nullable;

  /** Is the field's value dynamic? ie: non-calculated, but changes value on every insert / UPDATE,
   * like a last modified field. 
   */
  public boolean is_dynamic;

  /** Is it a primary key? */
  public boolean is_key;

  /** Name of the Sequence generating the field's values.
   * Is null if there's no such mapping. */
  public String generating_sequence;

  /** If the field is a foreign key, the name of the table it refers to. */
  public String foreign_table_refd;

  /** If the field is a foreign key, the name of the referred key. */
  public String primary_key_refd;

  /**
   * All fields are left null, false or 0 for field-by-field setup.
   */
  public Field()
  {
  }

  public Field(String name, String display_name, int type, int length, boolean is_known_to_be_not_nullable,
               boolean is_dynamic, boolean is_key, String generating_sequence, String foreign_table_refd, String primary_key_refd)
  {
    // The short form always makes the field visible in QBE mode and not calculated.
    this(name, display_name, false, type, length, false, is_known_to_be_not_nullable, is_dynamic, is_key, generating_sequence, foreign_table_refd, primary_key_refd);
  }

  public Field(String name, String display_name, boolean is_hidden, int type, int length, boolean is_calculated, boolean is_known_to_be_not_nullable,
               boolean is_dynamic, boolean is_key, String generating_sequence, String foreign_table_refd, String primary_key_refd)
  {
    this.name = name;
    this.display_name = display_name;
    this.is_hidden = is_hidden;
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

  /**
   * This is a shallow copy, but every field is a primitive or an immutable String, so the clone
   * shares no mutable state with the original.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
