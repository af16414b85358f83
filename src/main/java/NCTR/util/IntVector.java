/*
 * A growable list of ints kept in data[0..size); slots beyond size are spare capacity. add grows
 * the array through ensureCapacity, by a fraction of the current size when growthFactor is
 * positive and otherwise by growthDelta. addAll and setSize also go through ensureCapacity, which
 * copies only the live elements. No method is synchronized.
 */
package NCTR.util;

/**
 * Like Vector but for ints; not synchronized; 
 * smaller storage needs
 */
public final class IntVector implements Cloneable {

  private static final boolean DEBUG=true;

  private int data [];
  private int size;
  private int growthDelta;   // when growing array, only expand by this many
  private float growthFactor;

  public IntVector () {  this(1);  }
  public IntVector (int initSize) { this(initSize, 0, 0.2f); }
  public IntVector (int initSize, int delta, float factor) {
    data = new int [initSize];
    size=0;
    growthDelta = delta;
    growthFactor = factor;
  }

  /** create an IntVector with the single specified element */
  public static IntVector singleton(int elem) {
    IntVector v=new IntVector(1);
    v.add(elem);
    return v;
  }

  public int get (int ix) { return data[ix]; }

  public void set(int ix, int val) { data[ix]=val; }

  public void add (int v) { if (size>=data.length) {
                              if (growthFactor>0) {
                                // Grows by at least one slot. With the default factor 0.2, size 10
                                // gives capacity 12, but size 3 gives (int)0.6=0, so max lifts it
                                // to 4.
                                ensureCapacity(size+Math.max((int)(size*growthFactor),1));
                              } else
                                ensureCapacity(size+growthDelta);
                            }
                            data[size++] = v; }

  /** add contents of IntVector "v" to this one */
  public void addAll(IntVector v) { if (v.size()>0) {
                      ensureCapacity(size+v.size());
                      System.arraycopy(v.data,0,data,size,v.size);
                      size+=v.size;
                      }
                  }

  public void addBeforeIxVal (int ix, int val) {
    // Always builds a new array, reusing the old length if there is spare room and otherwise one
    // slot more; ix may range from 0 to size.
    int newdata[] = new int [data.length > size? data.length : size+1];
    if (ix != 0)
      System.arraycopy (data, 0, newdata, 0, ix);
    newdata[ix] = val;
    if (ix != size)
      System.arraycopy (data, ix, newdata, ix+1, size-ix);
    data = newdata;
    size++;
  }

  public void removeAt (int ix) { if (ix<size-1)
                                    System.arraycopy (data, ix+1, data, ix, size-1-ix); 
                                  size--; }

  /**
   * Scans from the end so the left shift in removeAt never moves an unchecked element past i, and
   * every occurrence is removed.
   */
  public void remove(int v) { for(int i=size-1; i>=0; --i) {
                                if(data[i]==v) removeAt(i); } }

  public boolean contains(int v) { return indexOf(v)!=-1; }

  /** return the index of the given int value, or -1 */
  public int indexOf(int v) {
    // Searching backwards makes this return the last matching index.
    for(int i=size-1; i>=0; --i)
      if(data[i]==v)
        return i;
    return -1;
  }

  public void clear() { size=0; }

  public void clearAndDispose() { size=0; data=new int[0]; }

  public void ensureCapacity (int newcap) {
    if (data.length < newcap) {
      int tmp [];
      tmp = new int [newcap];
      System.arraycopy (data, 0, tmp, 0, size);
      data = tmp;
    }
  }

  /**
   * Slots exposed by growing keep whatever they held before, such as values left by clear, or
   * zeros in a newly allocated array.
   */
  public void setSize (int newSize) {
    ensureCapacity(newSize);
    size = newSize;
  }

  public int getSize() { return size; }

  public int size() { return size; }

  /** Return as int []; make a copy */
  public int[] toArray() {
    int a [] = new int [size];
    System.arraycopy (data, 0, a, 0, size);
    return a;
  }

  public Object clone() {
    IntVector o;
    try {
      o = (IntVector) super.clone();
      // The array is copied so the clone and this vector do not share storage.
      o.data = (int[])data.clone();
    } catch (CloneNotSupportedException e) {
      System.err.println (e);
      o = null;
    }
    return o;
  }

  public IntVector duplicate() { return duplicate(0); }

  public IntVector duplicate(int extraCapacity) {
    // The copy gets the default growth settings, not this vector's.
    IntVector d = new IntVector (size+extraCapacity);
    d.size = size;
    System.arraycopy (data, 0, d.data, 0, size);
    return d;
  }

}
