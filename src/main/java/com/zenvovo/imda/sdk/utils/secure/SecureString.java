package com.zenvovo.imda.sdk.utils.secure;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Keeps the text in a char[] that can be overwritten, never in a String. Each instance registers a
 * SecureStringReference, so the array is wiped on eraseData(), on finalize(), or after collection
 * once SecureStringsManager drains its queue.
 */
public final class SecureString implements CharSequence, Parcelable
{
  /**
   * All SecureString objects must be created correctly.
   * For example
   *
   * SecureString hello = new SecureString("Hello");
   * SecureString hello = SecureString.createBase64Encoded(publicKey);
   *
   * And *must* be cleaned up when no longer required
   * hello.eraseData();
   */

  public SecureString()
  {
    allocateCharArray(0);
  }

  public SecureString(char[] aCharArray)
  {
    // A null array throws NullPointerException. The input is copied and not cleaned, so the caller
    // still owns it and must clean it.
    allocateCharArray(aCharArray.length);

    for (int i=0 ; i < aCharArray.length ; i++) {
      mCharString[i] = aCharArray[i];
    }
  }

  public SecureString(CharSequence aCharSequence)
  {
    // A null sequence gives an empty SecureString.
    if (aCharSequence == null)
      allocateCharArray(0);
    else {
      allocateCharArray(aCharSequence.length());
      for (int i = 0; i < aCharSequence.length(); i++) {
        mCharString[i] = aCharSequence.charAt(i);
      }
    }
  }

  public SecureString(byte[] aByteArray)
  {
    // Do not cleanup the *input* aByteArray - it is probably held elsewhere
    mCharString = toCharArray(aByteArray);
    // The reference is created after mCharString is set, because it captures the array present at
    // that moment.
    mThisPhantomRef = new SecureStringReference(this);
  }
  
  /**
   * Private constructor, for immutable string
   * @param length of string
   */
  private SecureString(int length)
  {
    if (length < 0) {
      throw new IllegalArgumentException("Negative length parameter for SecureString object creation");
    }

    allocateCharArray(length);
  }

  /**
   * Creates a SecureString from a PublicKey.
   * @param publicKey - a java.security.PublicKey
   * @return The public key encoded in base 64 as a SecureString
   */
  public static SecureString createBase64Encoded(PublicKey publicKey)
  {
    final byte[] bytes = publicKey.getEncoded();
    // NO_WRAP keeps the output on one line. Every Base64 char is ASCII, so the byte constructor
    // decodes it unchanged.
    final byte[] base64Bytes = Base64.encode(bytes, Base64.NO_WRAP);
    final SecureString base64SecureString = new SecureString(base64Bytes);

    // Cleanup - cleanup the encoded bytes and then the base64 bytes.
    SecureStringUtils.cleanup(bytes);
    SecureStringUtils.cleanup(base64Bytes);

    return base64SecureString;
  }


  /**
   * Returns a cloned version of the SecureString char[].
   * The caller is responsible for cleaning up the returned char[].
   * TODO: Should we have an interface that is called back from the secure string holder
   *       to indicate it should be cleaned up?
   */
  public char [] cloneAsCharArray()
  {
    // This is an independent copy: eraseData() on this string does not clear it.
    return mCharString.clone();
  }
  
  /**
   * Returns the contents of the SecureString as a byte array encoded in ASCII.
   * The caller is responsible for cleaning up the returned byte[].
   * TODO: Should we have an interface that is called back from the secure string holder
   *       to indicate it should be cleaned up?
   */
  public byte [] cloneAsByteArray()
  {
    final CharBuffer lCharBuffer = CharBuffer.wrap(mCharString);
    // Chars outside ASCII are encoded as '?' by Charset.encode().
    final ByteBuffer bb = StandardCharsets.US_ASCII.encode(lCharBuffer);

    // Extract just this buffer's range into a byteArray.
    // Do not create a new array from the ByteBuffer with .get() as this will leave
    // multiple unclean copies of the secure byte array - that then need cleaning up.
    final byte[] byteArray = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());

    // Clean up what the ByteBuffer represents...
    SecureStringUtils.cleanup(bb.array());

    // byteArray must be cleaned by the caller...
    return byteArray;
  }
  
  /**
   * Like String.length().
   * @return The length of the plain text.
   */
  @Override
  public int length()
  {
    return mCharString.length;
  }

  /**
   * Like String.charAt(index).
   * @return the character at index.
   */
  @Override
  public char charAt(int index)
  {
    // An out-of-range index throws IllegalArgumentException, not IndexOutOfBoundsException.
    if(index < 0 || index >= length())
      throw new IllegalArgumentException();

    return mCharString[index];
  }

  /**
   * Like String.subSequence(start, end): end is exclusive.
   * @return A SecureString containing the subsequence.
   */
  @Override
  public SecureString subSequence(int start, int end)
  {
    // Example: "Hello" with start 1 and end 4 gives "ell", of length 4 - 1 = 3.
    boolean startArgumentWrong = (start < 0 || start > length());
    boolean endArgumentWrong = (end < 0 || end > length());

    if( startArgumentWrong || endArgumentWrong|| start > end)
      throw new IllegalArgumentException();
    char[] copy = new char[end - start];

    int j = 0;
    for(int i=start; i < end; i++)
    {
      copy[j] = mCharString[i];
      j++;
    }
    SecureString secureString = new SecureString(copy);
    SecureStringUtils.cleanup(copy); // clean up the copied array - so we don't leave any secure strings in memory

    return secureString;
  }

  /**
   * Compare the data with another SecureString.
   * Note - for good security practice you should compare secure data
   *        without resorting to the String class.
   * @param obj - Another SecureString hopefully.
   * @return True if obj is a SecureString with the same data.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Only another SecureString can be equal. A String with the same chars is not; use
    // equalsIgnoreCase for that.
    if (obj == null || getClass() != obj.getClass()) return false;

    int len = mCharString.length;

    SecureString secureString = (SecureString) obj;
    // Quick test of length - if the lengths aren't equal we can't be equal...
    if (len != secureString.mCharString.length)
      return false;

    for(int i = 0; i < mCharString.length; i++)
    {
      if(mCharString[i] != secureString.mCharString[i])
        return false;
    }
    return true;
  }

  /**
   * Like String.hashCode()
   * @return The hash code of the data held in the secure string.
   */
  @Override
  public int hashCode()
  {
    int h = 1;
    final int len = this.mCharString.length;

    for (int i = 0; i < len; i++) {
      // This is h = 18*h + c. For "AB": 1 -> 18 + 65 = 83 -> 83*18 + 66 = 1560. Overflow wraps
      // silently. The hash depends only on the chars, as equals does.
      h += 17*h + this.mCharString[i];
    }
    return h;
  }

  /**
   * Like String.equalsIgnoreCase(Object obj).
   * @param obj - Another object hopefully.
   * @return true if obj is equal if case is ignored.
   */
  public boolean equalsIgnoreCase(Object obj) {
    // Any CharSequence, including String, is accepted; null and other types give false. Each char
    // is lowercased on its own.
    if (obj instanceof CharSequence) {
      CharSequence cs = (CharSequence) obj;
      if (length() != cs.length()) {
        return false;
      }
      for (int i = 0; i < length(); i++) {
        if (Character.toLowerCase(charAt(i)) != Character.toLowerCase(cs.charAt(i))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Like String.isEmpty()
   * @return true if the contained secure data is empty.
   */
  public boolean isEmpty() {
    return mCharString.length == 0;
  }

  /**
   * Like String.trim()
   * @return A new SecureString without leading or trailing spaces.
   */
  public SecureString trim() {
    if (mCharString.length == 0)
      return this;
    // When neither end is a space, this same instance is returned, so erasing the result also
    // erases this string.
    if (!Character.isSpaceChar(mCharString[0]) && !Character.isSpaceChar(mCharString[mCharString.length - 1]))
      return this;

    int start = 0, end;
    // Character.isSpaceChar is used, so tabs and newlines are not trimmed.
    while (start < mCharString.length && Character.isSpaceChar(mCharString[start]))
      start++;
    // All spaces gives a new empty string.
    if (start == mCharString.length)
      return new SecureString();
    end = mCharString.length - 1;
    while (end >= 0 && Character.isSpaceChar(mCharString[end]))
      end--;

      return subSequence(start, end + 1);
  }

  /**
   * Create an "insecure" String access to the secure data.
   * @return The decoded secure data as a String.
   */
  public String toInsecureString()
  {
    // The returned String is immutable and cannot be wiped by eraseData().
    return new String(mCharString);
  }

  /**
   * The reference must be created after the array, because it captures the array present at that
   * moment.
   */
  private void allocateCharArray(int length)
  {
    mCharString = new char[length];
    mThisPhantomRef = new SecureStringReference(this);
  }

  /**
   * This is package-private so SecureStringReference can capture the live array rather than a
   * copy.
   */
  char[] internalGetCharString()
  {
    return mCharString;
  }

  /***
   * Returns a new SecureString from the concatenation of all the parameters.
   * @param parameters - A list of any number of CharSequences.
   * @return A new SecureString containing the concatentation of the parameters.
   */
  public static SecureString concat(CharSequence ... parameters)
  {
    // There are two passes: lengths first, then chars. For example "ab" and "cde" give a 5-char
    // array. A null element throws NullPointerException.
    int concatenatedLength = 0;

    for( CharSequence charSequence : parameters)
      concatenatedLength += charSequence.length();

    int j = 0;
    char [] concatenatedArray = new char[concatenatedLength];
    for( CharSequence charSequence : parameters)
    {
      for(int i = 0; i < charSequence.length() ; i++)
      {
        concatenatedArray[j] = charSequence.charAt(i);
        j++;
      }
    }

    SecureString secureString = new SecureString(concatenatedArray);

    // Cleanup the concatenatedArray
    SecureStringUtils.cleanup(concatenatedArray);

    return secureString;
  }

  /**
   * Erase data held in this secure string. Using common sense, you should treat this as immutable.
   * However, if you really do need to erase the data, here is a call to
   * SecureStringUtils cleanup().
   */
  public void eraseData()
  {
    // The null check makes a second call harmless. Afterwards length() is 0.
    if (null != mThisPhantomRef) {
      mThisPhantomRef.cleanupSecureStringData();
      // Dereference the phantom reference object to allow eventually other objects to be deleted
      mThisPhantomRef = null;
    }
    // The shared empty array holds nothing to wipe.
    mCharString = EMPTY_CHAR_ARRAY;
  }

  /**
   * This private method is run when the class is deleted by the
   * garbage collector.
   * This *does* get run, however it is not certain when it will be run, or if it will be run ever.
   * DO NOT RELY ON FINALIZE FOR SECURITY!!!
   * @throws Throwable
   */
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    // This is skipped if eraseData() already ran.
    if (null != mThisPhantomRef) {
      mThisPhantomRef.cleanupSecureStringData();
    }
  }

  private static char[] toCharArray(byte [] aByteArray)
  {
    final ByteBuffer lByteBuffer = ByteBuffer.wrap(aByteArray);
    // Bytes above 0x7F decode to the replacement char U+FFFD.
    final CharBuffer lCharBuffer = StandardCharsets.US_ASCII.decode(lByteBuffer);
    return lCharBuffer.array();
  }

  /**
   * Field indicating this parcelable supports no special contents.
   */
  @Override
  public int describeContents() { return 0; }

  /**
   * Private constructor from a Parcel.
   * @param in is the Parcel to read the contents from.
   */
  private SecureString(Parcel in)
  {
    readFromParcel(in);
  }

  /**
   * Implementation of the Parcelable interface.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The length goes first because readCharArray fills a preallocated array. readFromParcel must
    // read in this same order.
    dest.writeInt(mCharString.length);
    dest.writeCharArray(mCharString);
  }

  /**
   * Implementation of the Parcelable interface
   */
  public static final Creator<SecureString> CREATOR = new Creator<SecureString>() {
    @Override
    public SecureString createFromParcel(Parcel in) { return new SecureString(in); }
    @Override
    public SecureString[] newArray(int size) { return new SecureString[size]; }
  };

  /**
   * Read the SecureString from a Parcel.
   * This reads the internal data of the SecureString.
   * @param in is the Parcel to read the contents from.
   */
  private void readFromParcel(Parcel in)
  {
    int len = in.readInt();
    // A negative length from the Parcel throws NegativeArraySizeException here.
    allocateCharArray(len);
    in.readCharArray(mCharString);
  }

  /**
   * Like String.toLowerCase().
   * @return A new SecureString containing a copy of the data in lower case.
     */
  public SecureString toLowerCase()
  {
    // The mapping is per char, so the result always has this string's length.
    SecureString lowerSecureString = new SecureString(this.length());
    for(int i = 0; i < this.length(); i++)
      lowerSecureString.mCharString[i] = Character.toLowerCase(this.mCharString[i]);
    return lowerSecureString;
  }

  /**
   * Like String.toUpperCase().
   * @return A new SecureString containing a copy of the data in upper case.
   */
  public SecureString toUpperCase()
  {
    SecureString upperSecureString = new SecureString(this.length());
    for(int i = 0; i < this.length(); i++)
      upperSecureString.mCharString[i] = Character.toUpperCase(this.mCharString[i]);
    return upperSecureString;
  }
  
  /**
   * Overrides Object.toString() to make sure that the chars in this SecureString aren't accidentally
   * leaked when users try to concatenate Strings with SecureStrings using the '+' operator.
   */
  @Override
  public String toString()
  {
    // This is a fixed placeholder, so '+' concatenation never exposes the data.
    return "*SecureString*";
  }
  
  /**
   * Holds the actual secure string data, as a CharArray.
   * After objects are cleaned up - the contents
   * of this are overwritten - so the secure data is erased.
   */
  private char [] mCharString;
  
  @SuppressWarnings("NullableProblems")
  private SecureStringReference mThisPhantomRef;
  private final static char[] EMPTY_CHAR_ARRAY = new char[0];
}
