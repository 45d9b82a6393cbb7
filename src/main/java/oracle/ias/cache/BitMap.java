package oracle.ias.cache;

import java.io.Serializable;

/**
 * Growable bit map. The capacity is a multiple of 32 bits; growMap rounds
 * the requested size up to it.
 */
public class BitMap implements Cloneable, Serializable
{
  private static final int WORDBITS = 32;

  private int[] words;

  /**
   * Creates a map of 32 cleared bits.
   */
  public BitMap()
  {
    this( WORDBITS );
  }

  /**
   * Creates a map of at least capacity cleared bits.
   *
   * @param capacity number of bits
   */
  public BitMap( int capacity )
  {
    // Rounds up to whole 32-bit words, with at least one word. For example, capacity 33 gives 2
    // words (64 bits), and capacity 0 gives 1 word.
    words = new int[ Math.max( 1, ( capacity + WORDBITS - 1 ) / WORDBITS ) ];
  }

  /**
   * Creates a map from the form given by toBytes.
   *
   * @param bytes the bits, eight a byte, lowest bit first
   */
  public BitMap( byte[] bytes )
  {
    this( bytes.length * 8 );
    // Byte i goes into word i/4 at bit (i%4)*8, so byte 5 fills bits 8 to 15 of word 1. The 0xff
    // mask keeps a negative byte from setting the higher bits.
    for (int i = 0; i < bytes.length; i++)
      words[ i / 4 ] |= ( bytes[ i ] & 0xff ) << ( ( i % 4 ) * 8 );
  }

  /**
   * Sets every bit to the value given.
   *
   * @param n 1 to set the bits, 0 to clear them
   */
  public void initMap( int n )
  {
    // Any nonzero n sets every bit, because -1 has all 32 bits on.
    int fill = ( n == 0 ) ? 0 : -1;
    for (int i = 0; i < words.length; i++)
      words[ i ] = fill;
  }

  /**
   * Grows the map to hold at least newSize bits; the new bits take the value given.
   *
   * @param newSize number of bits wanted
   * @param value 1 to set the new bits, 0 to leave them cleared
   */
  public void growMap( int newSize, int value )
  {
    // The map only grows. A smaller or equal size leaves it as it is.
    int n = ( newSize + WORDBITS - 1 ) / WORDBITS;
    if (n <= words.length)
      return;
    int[] w = new int[ n ];
    System.arraycopy( words, 0, w, 0, words.length );
    if (value != 0)
      for (int i = words.length; i < n; i++)
        w[ i ] = -1;
    words = w;
  }

  /**
   * @return the number of bits the map holds
   */
  public int getCapacity()
  {
    return words.length * WORDBITS;
  }

  public void setBit( int i )
  {
    // Setting a bit past the capacity grows the map first. The other new bits stay cleared.
    growMap( i + 1, 0 );
    words[ i / WORDBITS ] |= 1 << ( i % WORDBITS );
  }

  public void clearBit( int i )
  {
    // A bit past the capacity already reads as clear, so nothing is done.
    if (i < getCapacity())
      words[ i / WORDBITS ] &= ~( 1 << ( i % WORDBITS ) );
  }

  public boolean testBit( int i )
  {
    // An index that is negative or past the capacity reads as clear.
    return i >= 0 && i < getCapacity() && ( words[ i / WORDBITS ] & ( 1 << ( i % WORDBITS ) ) ) != 0;
  }

  /**
   * @param from first index to look at
   * @return the index of the next set bit at or after from, -1 if there is none
   */
  public int nextBit( int from )
  {
    for (int i = Math.max( from, 0 ); i < getCapacity(); i++)
    {
      if (words[ i / WORDBITS ] == 0)
      {
        // A zero word jumps to its last bit, so i++ lands on the next word. For example, i=5
        // becomes 31, then 32.
        i |= WORDBITS - 1;
        continue;
      }
      if (testBit( i ))
        return i;
    }
    return -1;
  }

  /**
   * @return true when no bit is set
   */
  public boolean isZero()
  {
    for (int i = 0; i < words.length; i++)
      if (words[ i ] != 0)
        return false;
    return true;
  }

  /**
   * Keeps only the bits that are set in other too.
   */
  public void andMap( BitMap other )
  {
    for (int i = 0; i < words.length; i++)
      words[ i ] &= ( i < other.words.length ) ? other.words[ i ] : 0;
  }

  /**
   * @return the bits, eight a byte, lowest bit first
   */
  public byte[] toBytes()
  {
    // Four bytes per word, lowest byte first. This is the form the byte[] constructor reads back.
    byte[] b = new byte[ words.length * 4 ];
    for (int i = 0; i < b.length; i++)
      b[ i ] = (byte) ( words[ i / 4 ] >>> ( ( i % 4 ) * 8 ) );
    return b;
  }

  public Object clone()
  {
    // The copy gets its own array, so later changes to either map don't reach the other.
    BitMap bm = new BitMap( getCapacity() );
    System.arraycopy( words, 0, bm.words, 0, words.length );
    return bm;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer( "{" );
    for (int i = nextBit( 0 ); i >= 0; i = nextBit( i + 1 ))
      sb.append( sb.length() > 1 ? "," : "" ).append( i );
    return sb.append( "}" ).toString();
  }
}
