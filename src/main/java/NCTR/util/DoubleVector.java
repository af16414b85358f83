package NCTR.util;

/**
 * Growable array of primitive doubles; only indices below size hold elements, the rest of data is
 * spare capacity.
 */
public final class DoubleVector implements Cloneable
{
    private static final boolean DEBUG = true;
   
    private double data[];
    private int size;
    private int growthDelta;
    private float growthFactor;

	/**
	 * equivalent to DoubleVector(capacity, 0, 0.5);
	 *
	 */
    public DoubleVector( int capacity )
    {
        this( capacity, 0, 0.5f );
    }


	/**
	 * @param capacity the initial capacity of the vector.
	 * @param dim_delta the increment to the size of the vector that will expand its storage array
	 * 	when necessary.  Only used when growth_factor is not positive.
	 * @param growth_factor If positive, a multiplier for the current size when expanding the
	 * 	storage array.  The dim_delta parameter is ignored if this parameter is positive.
	 *
	 */
    public DoubleVector( int capacity, int dim_delta, float growth_factor )
    {
        data = new double[ capacity ];
        size = 0;
        growthDelta = dim_delta;
        growthFactor = growth_factor;
    }
    
    /**
     * performs bounds checking on the vector array.
     */
    public double get( int index )
    {
        // The bounds check only reports; the access still runs, so an index past the array length
        // throws, and one between size and length reads a stale slot.
        if( DEBUG )
        {
            if( index < 0 ||  index >= size )
            {
                System.err.println( "DoubleVector::get(" + index + ") Array index out of bounds" );
                Thread.dumpStack();
            }
        }
        
        return data[index];
    }
    
    
    /**
 	 * performs bounds checking on the vector array.
     */
    public void set( int index, double value )
    {
        // As in get(), an index between size and data.length is written silently after the report,
        // without changing size.
        if( DEBUG )
        {
            if( index < 0 ||  index >= size )
            {
                System.err.println( "DoubleVector::set(" + index + ") Array index out of bounds" );
                Thread.dumpStack();
            }
        }

        data[index] = value;
    }
    
    public void add( double toadd )
    {
        // With growthFactor 0.5 and 10 elements the array grows to 15; the max with 1 lets an
        // empty vector grow.
        if( size >= data.length )
        {
            // resize vector array.
            if( growthFactor > 0 )
            {
                // use growth factor
                int dimensions_to_add = Math.max( (int)(size * growthFactor), 1 );
             
                ensureCapacity( size + dimensions_to_add );
            }
            else
            {
                // With a non-positive growthFactor and a growthDelta of 0 or less, capacity does
                // not grow and the store below throws.
                ensureCapacity( size + growthDelta );
            }
        }

        data[size++] = toadd;
    }

    /**
     * Always allocates a new array even when there is spare room; index must be between 0 and
     * size.
     */
    public void addBeforeIxVal( int index, double toadd )
    {
        // resize vector array.
        double new_data[] = new double[data.length > size ? data.length : size + 1];
     
        // Elements before index keep their positions.
        if( index != 0)
        {
            System.arraycopy( data, 0, new_data, 0, index );
        }

        new_data[index] = toadd;

        // Elements from index onward shift up one slot to make room for the new value.
        if (index != size)
        {
            System.arraycopy( data, index, new_data, index + 1, size - index );
        }
        data = new_data;
        size++;
    }


    /**
     * Caller must pass an index below size; nothing is checked and size drops regardless.
     */
    public void removeAt( int index )
    {
        // shift all the elements after the index down 1
        if( index < size - 1 )
        {
            System.arraycopy( data, index + 1, data, index, size - 1 - index );
        }
        size--;
    }


    public void remove( double val )
    {
        // Walking backwards keeps the unvisited indices valid while removeAt shifts later elements
        // down, so every equal element is removed.
        for( int ctr = size - 1; ctr >= 0; ctr-- )
        {
            // Exact == comparison, so NaN never matches and 0.0 matches -0.0.
            if( data[ctr] == val )
            {
                removeAt( ctr );
            }
        }
    }


    public boolean contains( double val )
    {
        return indexOf( val ) != -1;
    }


    public int indexOf( double val )
    {
        // Searches from the end, so with duplicates this returns the last matching index.
        for( int ctr = size - 1; ctr >= 0; ctr-- )
        {
            if( data[ctr] == val )
            {
                return ctr;
            }
        }

        return -1;
    }
    
    
    /**
     * sets 'size' to zero.
     */
    public void clear()
    {
        // Old values stay in the array and reappear if setSize later raises size.
        size = 0;
    }


	/**
	 * grows the vector array if current length is less than desired length.
	 */
    public void ensureCapacity( int desired_capacity )
    {
        if( data.length < desired_capacity )
        {
            System.out.println( "Growing DoubleVector from " + data.length + " to " + desired_capacity );
            double new_data[] = new double[desired_capacity];
            System.arraycopy( data, 0, new_data, 0, size );
            data = new_data;
        }
    }


    /**
     * Raising size exposes whatever the slots hold: zeros in fresh storage, or old values left by
     * clear or removals.
     */
    public void setSize( int size )
    {
        ensureCapacity( size );
        this.size = size;
    }


    public int getSize()
    {
        return size;
    }
    
    
    public int size()
    {
        return size;
    }
    
    
    public double[] toArray()
    {
        double new_data[] = new double[ size ];
        System.arraycopy( data, 0, new_data, 0, size );
        return new_data;
    }


    /**
     * Copies the storage array so the clone and this vector do not share elements; returns null
     * only if cloning fails.
     */
    public Object clone()
    {
        try
        {
            DoubleVector clone = (DoubleVector)super.clone();

            clone.data = (double[])data.clone();

            return clone;
        }
        catch( CloneNotSupportedException clone_e )
        {
            System.err.println( clone_e );
            return null;
        }
    }
    


    public DoubleVector duplicate()
    {
        return duplicate( 0 );
    }



    /**
     * The copy gets the default growth settings, not this vector's, and capacity of exactly size +
     * extra_dims.
     */
    public DoubleVector duplicate( int extra_dims )
    {
        // create new vector with room for additional elements at the end.
        DoubleVector new_vector = new DoubleVector( size + extra_dims );

        new_vector.size = size;
        System.arraycopy( data, 0, new_vector.data, 0, size );
        return new_vector;
    }
}
