/*
 * Keeps a growable sequence of bits packed into 32-bit int words, with bit i stored in word i/32
 * at position i mod 32. The append methods call ensureCapacity before writing, set only the 1 bits
 * (new words start at zero), and then advance size, which counts the bits in use. clone, equals,
 * hashCode and toString all work from size and the words array.
 */
package app.bits;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitArray implements Cloneable {

  public static final int[] EMPTY_WORDS = new int[0];

  public int size;
  public int[] words;

  public BitArray() {
    size = 0;
    words = EMPTY_WORDS;
  }

  public final void appendBit(boolean bit) {
    ensureCapacity(size + 1);
    if (bit) {
      // Bit i goes into word i/32 at position i & 31, so bit 37 is word 1, mask 1 << 5.
      words[size / 32] |= 1 << (size & 0x1F);
    }
    size++;
  }

  public final void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    int nextSize = size;
    ensureCapacity(nextSize + numBits);
    // Walks from the highest of the numBits down, so appendBits(0b101, 3) appends 1, 0, 1 in that
    // order.
    for (int numBitsLeft = numBits - 1; numBitsLeft >= 0; numBitsLeft--) {
      if ((value & (1 << numBitsLeft)) != 0) {
        words[nextSize / 32] |= 1 << (nextSize & 0x1F);
      }
      nextSize++;
    }
    size = nextSize;
  }

  // Grows the backing array with some headroom once the requested bit count no longer fits.
  public final void ensureCapacity(int cap) {
    if (cap > words.length * 32) {
      // The requested count is padded by a third and then rounded up to whole words: for cap 40 on
      // an empty array, ceil(40 / 0.75) = 54, and (54 + 31) / 32 = 2 words, which is 64 bits.
      int[] newWords = new int[((int) Math.ceil(cap / 0.75f) + 31) / 32];
      System.arraycopy(words, 0, newWords, 0, words.length);
      words = newWords;
    }
  }

  @Override
  public final Object clone() {
    int[] cloned = words.clone();
    int currentSize = size;
    // The one-argument constructor sets nothing, so both fields are assigned right after and the
    // copy gets its own cloned words array.
    BitArray copy = new BitArray(0);
    copy.words = cloned;
    copy.size = currentSize;
    return copy;
  }

  public final boolean getBit(int i) {
    return (words[i / 32] & (1 << (i & 0x1F))) != 0;
  }

  public final int byteSize() {
    // Rounds up to whole bytes, so 9 bits need 2 bytes.
    return (size + 7) / 8;
  }

  @Override
  public final boolean equals(Object another) {
    if (!(another instanceof BitArray)) {
      return false;
    }
    BitArray o = (BitArray) another;
    return size == o.size && Arrays.equals(words, o.words);
  }

  @Override
  public final int hashCode() {
    return 31 * size + Arrays.hashCode(words);
  }

  @Override
  public final String toString() {
    // Capacity allows one character per bit plus one separator per group of eight.
    StringBuilder result = new StringBuilder(size / 8 + size + 1);
    for (int i = 0; i < size; i++) {
      // A space goes before every group of eight bits, including the first, so 10 bits print as a
      // space, 8 marks, a space and 2 marks.
      if ((i & 0x07) == 0) {
        result.append(' ');
      }
      result.append(getBit(i) ? 'X' : '.');
    }
    return result.toString();
  }

  public BitArray(int unused) {}

}
