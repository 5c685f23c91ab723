/*
 * Holds a long-indexed array of one primitive type in fixed-size pages, keeping a bounded set of
 * pages in memory slots and writing modified pages to a ScalableCache page file in cacheDir. Each
 * page has a home slot from its page number, with an alternate slot half the table away; findSlot
 * picks one, pageIn loads or clears that slot's array, and pageOut writes the slot back when its
 * age is negative, the sign of age being the modified flag. Two access paths share this state: the
 * plain typed getters and setters call pageIn on every access, while the _new methods and bulk
 * get/put go through pageTo, which holds the last page in current and marks it modified only when
 * leaving it. Changes reach the page file only when a slot is reused or flush runs.
 */
package nik777.aoi.rendering;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import nik777.pipeline.ScalableCache;

public class PagedArray {
	/**
	 * Element type codes; each one indexes sizes for its byte width and selects the primitive
	 * array type that pageIn allocates per slot.
	 */
	public final static byte BYTE = 1;
	public final static byte SHORT = 2;
	public final static byte INT = 3;
	public final static byte FLOAT = 4;
	public final static byte LONG = 5;
	public final static byte DOUBLE = 6;

	// flags for getPage() mode parameter
	public final static byte CONST_MODE = 0;
	public final static byte UPDATE_MODE = 1;

	/**
	 * Entry 0 matches no type code, so a type of 0 makes typeSize 0 and the constructor's division
	 * throw ArithmeticException.
	 */
	public static final int[] sizes = { 0, 1, 2, 4, 4, 8, 8 };	// size per data type

	/**
	 * One primitive array per slot, of the element type and at least pageSize long; pageIn keeps
	 * and clears an array when its slot changes page instead of allocating a new one.
	 */
	protected Object[] cache;
	protected Object     current;	// most recently accessed page in cache

	/**
	 * Capacity in elements, maxBytes / typeSize; it sets both the slot count and the page size
	 * heuristic.
	 */
	protected long      cacheSize;
	protected long      index[];	// for each slot, actual page address
	protected long      currKey   =-1;	// current active page address
	/**
	 * Also raised by reads from the page file and by getPage in UPDATE_MODE; pageOut writes no
	 * element past it.
	 */
	protected long      last   	= 0;	// maximum index written to
	
	/**
	 * Bumped by the direct writers, by getPage and by pageTo when it leaves a modified page; reads
	 * and pageIn reuse the current value.
	 */
	protected int       timestamp;
	/**
	 * Per-slot time of last use; a negative value marks the slot's page as modified and not yet
	 * written, while 0 or above means clean.
	 */
	protected int       age[];
	protected int       type;
	protected int       pageSize;
	/**
	 * Integer square root of pageSize, the row width getPage reports.
	 */
	protected int       pageWidth;
	protected int       typeSize;
	/**
	 * Number of slots that have received a page since reset; size() uses it when no page file
	 * exists.
	 */
	protected int       maxPage;
	protected int       currSlot;	// most recently accessed slot
	/**
	 * Set by the _new writers and bulk put; pageTo turns it into a negative age when it leaves a
	 * page and reads it back from age when it enters one.
	 */
	protected boolean   currModified=false;

	protected ScalableCache  pagefile;
	protected File      cacheDir;
	protected long      pageins;		// number of page-ins
	protected long      pageouts;	// number of page-outs
	
// constructor
	public PagedArray(int type, int maxBytes, int pageSize, File cacheDir)
	{
		this.type = type;
		typeSize = sizes[type];
		this.cacheSize = maxBytes / typeSize;
		if (pageSize < 128)		// use heuristic
			pageSize = Math.max(1024, Math.min((int)Math.sqrt(cacheSize), 256*1024));
		// Example: maxBytes 4,000,000 with INT gives cacheSize 1,000,000; sqrt is 1000, so the
		// heuristic yields 1024 and pages is 1 + 976 = 977 slots.
		int pages = 1 + (int)(cacheSize/pageSize);
		this.cache = new Object[pages];
		this.index = new long[pages];
		this.age = new int[pages];
		// reset must run before any access, because the default index value 0 would otherwise read
		// as page 0 already resident in every slot.
		reset(pageSize);
		open(cacheDir);
		// The page file is created only when pageOut first writes a modified page.
		pagefile = null;
	}
	
	public void reset()
	{
		reset(pageSize);
	}
	
	public void reset(int pageSize)
	{
		if (pageSize < 128)		// use heuristic
			pageSize = Math.max(1024, Math.min((int)Math.sqrt(cacheSize), 256*1024));
		this.pageSize = pageSize;
		// Example: pageSize 1024 gives pageWidth 32; a size that is not a perfect square truncates
		// the root.
		pageWidth = (int)Math.sqrt(pageSize);
		// Marks every slot empty and clean; the slot arrays stay in cache and are cleared or
		// replaced by pageIn when reused.
		for (int i = 0; i < index.length; i++) {
			index[i] = -1;		// invalid page address
			age[i] = 0;
		}
		maxPage = 0;
		timestamp = 0;
		pageins = pageouts = 0;
		// The page held by the _new accessors and the highest index written are dropped too.
		currKey = -1;
		current = null;
		last = 0;
		try {
			if (pagefile != null) 
				pagefile.begin(ScalableCache.DEFAULT_MODE);	// clear everything
		} catch (IOException e) {System.out.println("PagedArray.reset: " + e);}
	}
	
	public void open(File cacheDir)
	{
		// Only records the directory; pageOut opens the page file there on its first write.
		if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
			// Try to use a system temp dir
			cacheDir = new File(System.getProperty("java.io.tmpdir"));
		}
		this.cacheDir = cacheDir;
	}
	
	public void close()
	{
		// Modified pages are not written here; flush writes them.
		try {
			if (pagefile != null) 
				pagefile.close();
		} catch (IOException e) {System.out.println("PagedArray.close: " + e);}
		for (int i = 0; i < cache.length; i++) {
			cache[i] = null;
		}
		maxPage = 0;
		timestamp = 0;
		pageins = pageouts = 0;
	}
	
	public void flush() throws IOException
	{
		// Changes made through the _new accessors reach the age of their page only when pageTo
		// leaves it, so they are marked there first. Writes every modified slot and leaves all of
		// them marked clean.
		if (currModified) {
			timestamp++;
			age[currSlot] = -timestamp;
			currModified = false;
		}
		// pageOut returns at once for slots whose age is 0 or above, so empty and clean slots cost
		// nothing.
		for (int i = 0; i < index.length; i++)
			pageOut(i);			// swap out page
	}
	
	public byte getType()
	{
		return (byte)type;
	}
	
	public int pageSize()
	{
		return pageSize;
	}
	
	public int cacheSize()
	{
		return cache.length;
	}
	
	public long size()
	{
		long s;
		try { 
			// Example: maxPage 2 and pageSize 1024 with no page file give 2048; a last of 2500
			// then raises the result to 2501.
			if (pagefile == null) 
				s = maxPage * pageSize;
			else 
				s = pagefile.length()/typeSize; 
		} catch (IOException e) {
			s = maxPage * pageSize; 
		}
		// Pages not yet written to the page file count up to the highest index written.
		if (maxPage > 0 && last >= s)
			s = last + 1;
		return s;
	}
	
	public long bytesInUse()
	{
		return size() * typeSize;
	}
	
	public long pageins()
	{
		return pageins;
	}
	
	public long pageouts()
	{
		return pageouts;
	}
	
	public long pageOf(long idx)
	{
		// The quotient is cast to int before it widens back to long.
		return (int)(idx/pageSize);
	}
	
	public int indexOf(long pageNo, long idx)
	{
		// Example: pageSize 1024, pageNo 2 and idx 2500 give offset 452.
		return (int)(idx - pageNo*pageSize);
	}
	
	/**
	 * Takes a page number, not an element index, and returns a view on the slot array itself;
	 * writes through page.array reach the page file only if the slot is marked modified, which
	 * UPDATE_MODE does.
	 */
	public Page getPage(long id, Page page, int mode) throws IOException
	{
		timestamp++;
		if (page == null) page = new Page();
		long key = id*pageSize;				// long address 
		// A read-only request for a page wholly past size() gets a null array rather than creating
		// the page.
		if (mode == CONST_MODE  &&  key >= size()) {
			page.array = null;
			return page;					// failed
		}
		int slot = pageIn(key);				// get a free slot
		if (mode == UPDATE_MODE) {
			age[slot] = -timestamp;			// prevent from swapping out
			last = Math.max(last, key + pageSize - 1);	// the caller may fill the whole page
		}
		page.array = cache[slot];
		page.x = 0;
		// Example: pageSize 1024 gives width and height 32; page 3 starts at key 3072, so y is 96
		// and the page spans rows 96 to 127, with x always 0.
		page.y = (int)(key / pageWidth);
		page.width = pageWidth;
		page.height = pageSize / pageWidth;
		return page;
	}
	
	/**
	 * Copies up to count elements starting at key into array, which must be a primitive array of
	 * the element type, stopping at size(); returns the number copied, 0 when key is at or past
	 * size().
	 */
	public int get(long key, Object array, int start, int count) throws IOException
	{
		int result = 0;
		long max = size();
		while (key < max  &&  count > 0) {
			int ptr = pageTo(key);
			int remain = (int)(max - key);
			// Example: size 2501, pageSize 1024, key 2400, count 500: ptr is 352, chunk is
			// min(500, 672, 101) = 101, and the call returns 101.
			int chunk = Math.min(Math.min(count, pageSize - ptr), remain);
			System.arraycopy(current, ptr, array, start, chunk);
			count -= chunk;
			result += chunk;
			start += chunk;
			key += chunk;
		}
		return result;
	}
	
	public void put(long key, Object array, int start, int count) throws IOException
	{
		// Extends last to the final element written.
		last = Math.max(last, (key+count-1));
		while (count > 0) {
			int ptr = pageTo(key);
			int chunk = Math.min(count, pageSize - ptr);
			System.arraycopy(array, start, current, ptr, chunk);
			count -= chunk;
			start += chunk;
			key += chunk;
			// Setting the flag inside the loop lets the next pageTo mark each page the copy
			// crossed as modified before it moves on.
			currModified = true;
		}
	}
	
	public void putInt(long key, int val) throws IOException
	{
		// Each direct write takes a new timestamp and stores it negated, making the slot both the
		// most recent and modified.
		timestamp++;
		int slot = pageIn(key);
		age[slot] = -timestamp;			// don't swap out
		if (key > last) last = key;
		switch (type) {
		  case BYTE:
			((byte[])cache[slot])[(int)(key % pageSize)] = (byte)val;
			break;
		  case SHORT:
			((short[])cache[slot])[(int)(key % pageSize)] = (short)val;
			break;
		  case INT:
			((int[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  case FLOAT:
			((float[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  case LONG:
			((long[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  case DOUBLE:
			((double[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  default:
		  	throw new RuntimeException("PagedArray.putInt: invalid type: " + type);
		}
	}
	
	public void putLong(long key, long val) throws IOException
	{
		timestamp++;
		int slot = pageIn(key);
		age[slot] = -timestamp;			// don't swap out
		if (key > last) last = key;
		// Narrower integer types are handled by putInt and every other type by putDouble, each of
		// which repeats the timestamp and pageIn for the same key.
		switch (type) {
		  case BYTE:
		  case SHORT:
		  case INT:
			putInt(key, (int)val);
			return;
		  case LONG:
			((long[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  default:
		  	putDouble(key, val);
		  	return;
		}
	}
	
	public void putFloat(long key, float val) throws IOException
	{
		timestamp++;
		int slot = pageIn(key);
		age[slot] = -timestamp;			// don't swap out
		if (key > last) last = key;
		switch (type) {
		  case BYTE:
			((byte[])cache[slot])[(int)(key % pageSize)] = (byte)val;
			break;
		  case SHORT:
			((short[])cache[slot])[(int)(key % pageSize)] = (short)val;
			break;
		  case INT:
			((int[])cache[slot])[(int)(key % pageSize)] = (int)val;
			break;
		  case FLOAT:
			((float[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  case LONG:
			((long[])cache[slot])[(int)(key % pageSize)] = (long)val;
			break;
		  case DOUBLE:
			((double[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  default:
		  	throw new RuntimeException("PagedArray.putFloat: invalid type: " + type);
		}
	}
	
	public void putDouble(long key, double val) throws IOException
	{
		timestamp++;
		int slot = pageIn(key);
		age[slot] = -timestamp;			// don't swap out
		if (key > last) last = key;
		switch (type) {
		  case FLOAT:
			((float[])cache[slot])[(int)(key % pageSize)] = (float)val;
			break;
		  case DOUBLE:
			((double[])cache[slot])[(int)(key % pageSize)] = val;
			break;
		  // Types not listed go through putLong with the value truncated toward zero.
		  default:
			putLong(key, (long)val);
			return;
		}
	}
	
	public void putByte(long key, int val) throws IOException
	{
		// Masking keeps the low 8 bits as 0..255, so -1 stores 255 in an INT array and the byte -1
		// in a BYTE array.
		putInt(key, val & 0xff);
	}
	
	public void putShort(long key, int val) throws IOException
	{
		// Likewise keeps the low 16 bits as 0..65535.
		putInt(key, val & 0xffff);
	}
	
	public void putInt_new(long key, int val) throws IOException
	{
		// Unlike putInt, neither timestamp nor age changes here; the page's age is updated only
		// when pageTo enters or leaves it, or by flush.
		int ptr = pageTo(key);
		currModified = true;
		if (key > last) last = key;
		switch (type) {
		  case BYTE:
			((byte[])current)[ptr] = (byte)val;
			break;
		  case SHORT:
			((short[])current)[ptr] = (short)val;
			break;
		  case INT:
			((int[])current)[ptr] = val;
			break;
		  case FLOAT:
			((float[])current)[ptr] = val;
			break;
		  case LONG:
			((long[])current)[ptr] = val;
			break;
		  case DOUBLE:
			((double[])current)[ptr] = val;
			break;
		  default:
		  	throw new RuntimeException("PagedArray.putInt: invalid type: " + type);
		}
	}
	
	public void putLong_new(long key, long val) throws IOException
	{
		int ptr = pageTo(key);
		currModified = true;
		if (key > last) last = key;
		switch (type) {
		  case BYTE:
			((byte[])current)[ptr] = (byte)val;
			break;
		  case SHORT:
			((short[])current)[ptr] = (short)val;
			break;
		  case INT:
			((int[])current)[ptr] = (int)val;
			break;
		  case LONG:
			((long[])current)[ptr] = val;
			break;
		  // Types not listed fall to putDouble on the direct path, which marks the slot modified
		  // at once.
		  default:
		  	putDouble(key, val);
		  	return;
		}
	}
	
	public void putFloat_new(long key, float val) throws IOException
	{
		int ptr = pageTo(key);
		currModified = true;
		if (key > last) last = key;
		switch (type) {
		  case BYTE:
			((byte[])current)[ptr] = (byte)val;
			break;
		  case SHORT:
			((short[])current)[ptr] = (short)val;
			break;
		  case INT:
			((int[])current)[ptr] = (int)val;
			break;
		  case FLOAT:
			((float[])current)[ptr] = val;
			break;
		  case LONG:
			((long[])current)[ptr] = (long)val;
			break;
		  case DOUBLE:
			((double[])current)[ptr] = val;
			break;
		  default:
		  	throw new RuntimeException("PagedArray.putFloat: invalid type: " + type);
		}
	}
	
	public void putDouble_new(long key, double val) throws IOException
	{
		int ptr = pageTo(key);
		currModified = true;
		if (key > last) last = key;
		switch (type) {
		  case FLOAT:
			((float[])current)[ptr] = (float)val;
			break;
		  case DOUBLE:
			((double[])current)[ptr] = val;
			break;
		  default:
			// Types not listed go to putLong on the direct path, truncated toward zero.
			putLong(key, (long)val);
			return;
		}
	}
	
	public void putByte_new(long key, int val) throws IOException
	{
		putInt_new(key, val & 0xff);
	}
	
	public void putShort_new(long key, int val) throws IOException
	{
		putInt_new(key, val & 0xffff);
	}
	
	public int getInt(long key) throws IOException
	{
		// Reads take no new timestamp; pageIn stamps the slot with the current value and keeps its
		// sign, so a read never clears the modified flag.
		int slot = pageIn(key);
		switch (type) {
		  case BYTE:
		  	return ((byte[])cache[slot])[(int)(key % pageSize)];
		  case SHORT:
		  	return ((short[])cache[slot])[(int)(key % pageSize)];
		  case INT:
			return ((int[])cache[slot])[(int)(key % pageSize)];
		  case FLOAT:
		  	return (int)(((float[])cache[slot])[(int)(key % pageSize)]);
		  case LONG:
		  	return (int)(((long[])cache[slot])[(int)(key % pageSize)]);
		  case DOUBLE:
		  	return (int)(((double[])cache[slot])[(int)(key % pageSize)]);
		  default:
		  	throw new RuntimeException("PagedArray.getInt: invalid type: " + type);
		  }
	}
	
	public long getLong(long key) throws IOException
	{
		// For types other than LONG this slot goes unused and the delegated getter runs pageIn
		// again.
		int slot = pageIn(key);
		switch (type) {
		  case BYTE:
		  case SHORT:
		  case INT:
		    return getInt(key);
		  case LONG:
		    return ((long[])cache[slot])[(int)(key % pageSize)];
		  default:
		  	return (long)getDouble(key);
		}
	}
	
	public float getFloat(long key) throws IOException
	{
		int slot = pageIn(key);
		switch (type) {
		  case BYTE:
		  	return ((byte[])cache[slot])[(int)(key % pageSize)];
		  case SHORT:
		  	return ((short[])cache[slot])[(int)(key % pageSize)];
		  case INT:
			return ((int[])cache[slot])[(int)(key % pageSize)];
		  case FLOAT:
		  	return ((float[])cache[slot])[(int)(key % pageSize)];
		  case LONG:
		  	return ((long[])cache[slot])[(int)(key % pageSize)];
		  case DOUBLE:
		  	return (float)(((double[])cache[slot])[(int)(key % pageSize)]);
		  default:
		  	throw new RuntimeException("PagesArray.getFloat: invalid type: " + type);
		}
	}
	
	public double getDouble(long key) throws IOException
	{
		int slot = pageIn(key);
		switch (type) {
		  case FLOAT:
		  	return ((float[])cache[slot])[(int)(key % pageSize)];
		  case DOUBLE:
		    return ((double[])cache[slot])[(int)(key % pageSize)];
		  default:
		    // Integer types widen through getLong, so LONG values above 2^53 in magnitude may
		    // round.
		    return getLong(key);
		}
	}
	
	public byte getByte(long key) throws IOException
	{
		// The narrowing cast keeps the low 8 bits, so a FLOAT of 300.0 reads as 44.
		return (byte)getInt(key);
	}
	
	public short getShort(long key) throws IOException
	{
		return (short)getInt(key);
	}
	
	public int getInt_new(long key) throws IOException
	{
		// pageTo keeps current on one page across calls, so consecutive reads within a page skip
		// the slot lookup.
		int ptr = pageTo(key);
		switch (type) {
		  case BYTE:
		  	return ((byte[])current)[ptr];
		  case SHORT:
		  	return ((short[])current)[ptr];
		  case INT:
			return ((int[])current)[ptr];
		  case FLOAT:
		  	return (int)(((float[])current)[ptr]);
		  case LONG:
		  	return (int)(((long[])current)[ptr]);
		  case DOUBLE:
		  	return (int)(((double[])current)[ptr]);
		  default:
		  	throw new RuntimeException("PagedArray.getInt: invalid type: " + type);
		  }
	}
	
	public long getLong_new(long key) throws IOException
	{
		int ptr = pageTo(key);
		switch (type) {
		  case BYTE:
		  	return ((byte[])current)[ptr];
		  case SHORT:
		  	return ((short[])current)[ptr];
		  case INT:
			return ((int[])current)[ptr];
		  case LONG:
		    return ((long[])current)[ptr];
		  case FLOAT:
		  case DOUBLE:
		  default:
		  	// Float types go through the direct getDouble and are truncated toward zero.
		  	return (long)getDouble(key);
		}
	}
	
	public float getFloat_new(long key) throws IOException
	{
		int ptr = pageTo(key);
		switch (type) {
		  case BYTE:
		  	return ((byte[])current)[ptr];
		  case SHORT:
		  	return ((short[])current)[ptr];
		  case INT:
			return ((int[])current)[ptr];
		  case FLOAT:
		  	return ((float[])current)[ptr];
		  case LONG:
		  	return ((long[])current)[ptr];
		  case DOUBLE:
		  	return (float)(((double[])current)[ptr]);
		  default:
		  	throw new RuntimeException("PagesArray.getFloat: invalid type: " + type);
		}
	}
	
	public double getDouble_new(long key) throws IOException
	{
		int ptr = pageTo(key);
		switch (type) {
		  case FLOAT:
		  	return ((float[])current)[ptr];
		  case DOUBLE:
		    return ((double[])current)[ptr];
		  default:
		    // Integer types go through the direct getLong.
		    return getLong(key);
		}
	}
	
	public byte getByte_new(long key) throws IOException
	{
		return (byte)getInt_new(key);
	}
	
	public short getShort_new(long key) throws IOException
	{
		return (short)getInt_new(key);
	}
	
// *** PROTECTED METHODS
	protected int pageTo(long key) throws IOException
	{
		// Example: pageSize 1024 and key 2500 give pageKey 2048 and a returned offset of 452.
		long pageKey = key - key%pageSize;	// long address of page start
		if (pageKey != currKey) {
			// swap current page out
			if (current != null) {
				// If a direct accessor has since loaded another page into currSlot, that page is
				// written out when modified and the held array and key are put back into the slot.
				if (index[currSlot] != currKey) {
					pageOut(currSlot);		// open a slot and swapout
					index[currSlot] = currKey;
					cache[currSlot] = current;
				}
				// Marking on leave keeps the _new writers free of age updates; the fresh timestamp
				// also makes this slot the most recently used.
				if (currModified) {
					timestamp++;
					age[currSlot] = -timestamp;		// prevent from swapping out
				}
			}
			currKey = pageKey;
			currSlot = pageIn(currKey);
			current = cache[currSlot];
			// A slot already marked modified on the direct path keeps that flag while it is
			// current.
			currModified = (age[currSlot] < 0);
		}
		return (int)(key - pageKey);
	}
	
	protected int pageIn(long key) throws IOException
	{		
		long pageKey = key - key%pageSize;	// long address of page start
		int slot = findSlot(pageKey);
		if (index[slot] == pageKey) {		// already in cache
			age[slot] = (age[slot]<0)? -timestamp : timestamp;	// preserve sign (modified flag)
			return slot;
		} else if (index[slot] < 0) {
			// A slot is counted when it first receives a page after reset; replacing the page in
			// an occupied slot does not change the count.
			maxPage++;
		}
		// pageout and pagein
		pageOut(slot);						// open a slot and swapout
		// pageOut has already written the old page if it was modified and set age to the current
		// timestamp, so the incoming page starts clean.
		index[slot] = pageKey;
		Object obj = cache[slot];
		switch (type) {
		  case BYTE:
		    // Slot arrays are reused across pages and across reset, cleared so that elements the page
		    // file does not hold read as 0. A new one is allocated only when the slot is empty or
		    // shorter than the current pageSize.
		    if (obj == null  ||  ((byte[])obj).length < pageSize) {
			obj = new byte[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((byte[])obj, (byte)0);
		    break;
		  case SHORT:
		    if (obj == null  ||  ((short[])obj).length < pageSize) {
			obj = new short[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((short[])obj, (short)0);
		    break;
		  case INT:
		    if (obj == null  ||  ((int[])obj).length < pageSize) {
			obj = new int[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((int[])obj, 0);
		    break;
		  case FLOAT:
		    if (obj == null  ||  ((float[])obj).length < pageSize) {
			obj = new float[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((float[])obj, 0f);
		    break;
		  case LONG:
		    if (obj == null  ||  ((long[])obj).length < pageSize) {
			obj = new long[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((long[])obj, 0L);
		    break;
		  case DOUBLE:
		    if (obj == null  ||  ((double[])obj).length < pageSize) {
			obj = new double[pageSize];
			cache[slot] = obj;
		    } else Arrays.fill((double[])obj, 0.0);
		    break;
		}
		// A page past the end of the page file, or any page before the file exists, stays all
		// zero.
		long filepos = pageKey * typeSize;
		if (pagefile != null  &&  filepos < pagefile.length()) {
			pagefile.setPos(filepos);
			int count = pagefile.read(obj, 0, pageSize*typeSize);
			// last grows to cover what the read returned, so size() counts data that came back
			// from the file.
			last = Math.max(last, (pageKey+count-1));
			pageins++;
		}
		return slot;
	}
	
	protected int pageOut(int slot) throws IOException
	{
		int pageAge = age[slot];
		// Every call leaves the slot clean at the current timestamp, whether or not it writes.
		age[slot] = timestamp;
		if (pageAge >= 0) {	// not modified since last page in/out
			return slot;				// open: no need to swap out
		}
		if (pagefile == null) {
			// Created on the first write of a modified page, with one page's length in bytes, and
			// cleared before use.
			pagefile = new ScalableCache(pageSize*typeSize);
			pagefile.open(cacheDir);
			pagefile.begin(ScalableCache.DEFAULT_MODE);	// clear
		}
		// Reports a write while some slot has never held a page, for example during flush before
		// every slot has been filled.
		if (maxPage < cache.length)
			System.out.println("pageOut: cache not full: key=" + index[slot] + "; slot=" + slot);
		long ptr = index[slot];
		// Writes only up to the highest index recorded in last. For example, pageSize 1024, page
		// at 2048 and last 2500 writes 453 elements, that is 453*typeSize bytes.
		int chunk = Math.min(pageSize, (int)(last - ptr + 1));
		pagefile.setPos(ptr*typeSize);
		pagefile.write(cache[slot], 0, chunk*typeSize);
		pageouts++;
		return slot;
	}
	
	// returns the slot for the page holding key: its home slot, or the opposite
	// slot if the page is there, or if the home slot holds another modified page and the
	// opposite one doesn't
	protected int findSlot(long key)
	{
		long pageKey = key - key % pageSize;
		// Example: with 977 slots, page 1000 has home slot 23.
		int slot = (int)((pageKey/pageSize) % index.length);
		int max = index.length;
		long tmp = index[slot];
		// An empty home slot is taken at once, without checking the opposite one.
		if (tmp == pageKey || tmp == -1) return slot;
		int halfmax = max/2;
		// The opposite slot is half the table away. With 10 slots, slot 7 maps to 2 and slot 2
		// maps to 7. A page kept there is found there again, so no second copy is loaded.
		int farslot = slot+((slot >= halfmax)? -halfmax : halfmax);
		if (index[farslot] == pageKey) return farslot;
		// When the home slot holds a modified page and the opposite one is clean, taking the
		// opposite slot lets pageIn replace a page without a write.
		if (age[slot] < 0) {
			if (age[farslot] >= 0) return farslot;
		}
		return slot;
	}
	
	
// *** INNER CLASS
	protected static class Page {
    	/**
    	 * The slot's own array, not a copy; null when getPage declined the page.
    	 */
    	public Object array;
    	/**
    	 * Always 0 as set by getPage; y carries the page's starting row.
    	 */
    	protected int x;
    	protected int y;
    	protected int width;
    	protected int height;
    public Page() {}
    public int x()		{return x;}
    public int y()		{return y;}
    public int width()	{return width;}
    public int height()	{return height;}
	}

}
