/*
 * Checks StringUtil's static routines by example: counting a character outside quote pairs,
 * whole-word contains and replace, character translation, word substitution with a reverse map,
 * collapsing runs of a character, and removing quotes.
 */
package nik777.xlate;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

/** The string routines, and the README's example. */
public class StringUtilTest {

  @Test
  public void readmeExample() {
    // With the delimiter " ", only the whole word cat is replaced and catalog stays as it is.
    assertEquals("a dog catalog", StringUtil.replace("a cat catalog", "cat", "dog", " "));
    // The comma inside the quote pair is skipped, so 2 of the 3 commas count.
    assertEquals(2, StringUtil.count("a,\"b,c\",d", ',', "\"\""));
    assertEquals("a-b", StringUtil.normalise("a--b", "-"));
    assertEquals("quoted", StringUtil.unQuote(" 'quoted' "));
  }

  @Test
  public void countSkipsQuotedPairsAndRunsToEndOfUnclosedQuote() {
    assertEquals(3, StringUtil.count("a,\"b,c\",d", ','));
    // The pair is an opening and a closing character, so the comma inside the parentheses is
    // skipped.
    assertEquals(1, StringUtil.count("a,(b,c)", ',', "()"));
    // A quote that is never closed hides every comma after it.
    assertEquals(1, StringUtil.count("a,'b,c", ',', "''"));
    // The double quote after the one pair is not treated as a quote, so all 3 commas count.
    assertEquals(3, StringUtil.count("a,\"b,c\",d", ',', "''\""));
  }

  @Test
  public void containsAndReplaceByWholeWord() {
    assertTrue(StringUtil.contains("catalog", "cat"));
    assertFalse(StringUtil.contains("catalog", "cat", " "));
    assertTrue(StringUtil.contains("a cat", "cat", " "));
    // With an empty delimiter set, - and ! still act as word boundaries; with null, the letter
    // before cat prevents the match.
    assertTrue(StringUtil.contains("x-cat!", "cat", ""));
    assertFalse(StringUtil.contains("xcat", "cat", null));
    // Without delimiters the replacement is by substring, so the cat in catalog is replaced as
    // well.
    assertEquals("dogalog dog", StringUtil.replace("catalog cat", "cat", "dog"));
    // A null replacement removes the word.
    assertEquals("x- y", StringUtil.replace("x-cat y", "cat", null, ""));
  }

  @Test
  public void translateMapsDropsOrKeepsCharacters() {
    assertEquals("heLLo", StringUtil.translate("hello", "l", "L"));
    // The target set is shorter than the source set, so a maps to x and b is dropped.
    assertEquals("xc", StringUtil.translate("abc", "ab", "x"));
    assertEquals("bc", StringUtil.translate("abc", "a", ""));
    // Start 3 and end -1 select "lo", and only that range is returned.
    assertEquals("Lo", StringUtil.translate("hello", 3, -1, "l", "L"));
  }

  @Test
  public void substituteTranslatesMatchedWordsAndMapsThemBack() {
    HashMap map = new HashMap();
    // Only words that match the w prefix are translated, and the map records each new word against
    // the original.
    assertEquals("hello wOrLd", StringUtil.substitute("hello world", "w", null, "lo", "LO", "", map));
    assertEquals("world", map.get("wOrLd"));
    // With only a map, each mapped word is turned back into its original.
    assertEquals("say world", StringUtil.substitute("say wOrLd", map));
    assertEquals("lOOk", StringUtil.substitute("look", null, "", "o", "O", "", null));
    // Several prefixes separated by spaces, each of which may match.
    assertEquals("hello wOrLd", StringUtil.substitute("hello world", "w  x", null, "lo", "LO", "", null));
  }

  @Test
  public void normaliseCollapsesRunsOfOneCharacter() {
    // Only runs of the same character collapse, so the mixed +- stays.
    assertEquals("a-b+-c", StringUtil.normalise("a--b+-c", "-+"));
    assertEquals("x", StringUtil.normalise("x", "-"));
  }

  @Test
  public void unQuoteRemovesOneLayerOfMatchingQuotes() {
    // Only the outer pair is removed.
    assertEquals("'x'", StringUtil.unQuote("\"'x'\""));
    assertEquals("", StringUtil.unQuote("''"));
    // A lone quote is returned unchanged.
    assertEquals("'", StringUtil.unQuote("'"));
    // Quotes that do not match are left in place.
    assertEquals("'x\"", StringUtil.unQuote("'x\""));
  }
}
