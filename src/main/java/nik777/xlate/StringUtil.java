package nik777.xlate;

import java.util.Iterator;
import java.util.Map;

/**
 * Implements very useful string routines which I find myself often 
 * needing.
 */

public class StringUtil {
    
    private StringUtil() { }
    
    public static boolean isWhitespace(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++)
            if (!Character.isWhitespace(s.charAt(i)))
                return false;
        return true;        
    }
    
    public static int count(String s, char x) {
        int count = 0, len = s.length();
        
        int pos = s.indexOf(x);
        while (pos >= 0 && pos < len) {
            count++;
            pos = s.indexOf(x, pos + 1);
        }
        return count;
    }

    /** Modifies count() to take into account the presence of quotes which
     *  would otherwise confound the character count. This may be useful, 
     *  for instance, to find matches of commas but ignore those that form 
     *  part of text in double-quotes.
     *
     *  @param quotes a string containing pairs of quotes characters; if 
     *  the length of the string is not a multiple of two then the last
     *  character is dropped from the list.
     */
    public static int count(String s, char c, String quotes) {

        int result = 0;
        int maxQuote = quotes != null ? quotes.length() : 0;
        
        if (maxQuote == 0)
            return count(s, c);
        
        int len = s.length();
        int q = 0; char x = 0;
        for (int pos = 0; pos < len && pos >= 0; pos++) {
            x = s.charAt(pos);
            if (x == c) {
                result++;
            } else {
                // ...check for the start of a quote
                q = quotes.indexOf(x);
                // Quotes come in pairs, an opening character at an even index and its closing one
                // next to it. A character equal to c is counted before it can open a quote, so
                // a,"b,c",d with double quotes counts 2 commas.
                if (q >= 0 && q + 1 < maxQuote && q % 2 == 0) {
                    // ...find the corresponding end quote
                    pos = s.indexOf(quotes.charAt(q+1), pos + 1);
                    // ...an unterminated quote runs to the end of the string
                    if (pos < 0)
                        break;
                }
            }
        }
        return result;
    }
    
    /** Returns true if value starts and ends with the same single or
     * double quote character.
    */
    public static boolean isQuoted(String value) {
        // A lone quote is not quoted, but '' is, and unQuote turns it into an empty string.
        return value.length() > 1 && "\'\"".indexOf(value.charAt(0)) >= 0
            && value.charAt(value.length() - 1) == value.charAt(0);
    }

    public static String unQuote(String value) {
        // The value is trimmed before testing, and only one layer of quotes is removed.
        String result = value.trim();
        if (isQuoted(result))
            result = result.substring(1, result.length() - 1);
        return result;
    }
    
    public static boolean contains(String str, String match) {
        return contains(str,match,"\0");
    }

    /** Similar to String.indexOf(), but takes delimiters into 
    *   account, specifying whether the element found to match must be a 
    *   whole word or whether partial matches are acceptable.
    *   if delims is null or empty, then a word is an alphanumeric set
    */
    public static boolean contains(String str, String match, String delims) {
        // ...what breaks up words? "\0" indicates that partial matches
        // are acceptable.
        if (str == null || match == null || str.length() == 0 || match.length() == 0)
            return false;
            
        int matchlen = match.length();
        int delimlen = delims != null ? delims.length() : 0;
        boolean noword = "\0".equals(delims);

        // ...avoid unnecessary search calls with a quick index check
        // otherwise, return true only if the condition is complied with
        int cut = str.indexOf(match);
        // Only the first occurrence is tested. A boundary is either end of str or a delimiter, or,
        // with no delims, any character that is not a letter or digit.
        return (cut >= 0 && (noword ||
              (cut == 0 || delimlen > 0 && delims.indexOf(str.charAt(cut-1)) >= 0
                        || delimlen == 0 && !Character.isLetterOrDigit(str.charAt(cut-1)))
            && (cut + matchlen == str.length() || delimlen > 0 && delims.indexOf(str.charAt(cut + matchlen)) >= 0
                        || delimlen == 0 && !Character.isLetterOrDigit(str.charAt(cut + matchlen)))
                  ));
    }

    /**
    * Reduces multiple adjacent occurrences of any of the chars in chars
    * to a single occurrence.
    */    
    public static String normalise(String str, String chars) {
        if (str == null || chars == null)
            return str;
        int len = str.length();
        if (len <= 1)
            return str;
        StringBuffer sb = new StringBuffer(len);
        char c = str.charAt(0); char prev = c;
        sb.append(c);
        for (int i = 1; i < len; i++) {
            c = str.charAt(i);
            // Only runs of the same character collapse, so "a--b" with "-" gives "a-b", while "-+"
            // stays.
            if (chars.indexOf(c) < 0 || c != prev)
                sb.append(c);            
            prev = c;
        }
        return sb.toString();
    }
    
    public static String translate(String str, int first, int count, String match, String replace) {
        // A negative count means to the end of str; otherwise count is clipped there.
        if (count < 0)
            count = str.length() - first;
        else
            count = Math.min(count, str.length() - first);
        StringBuffer b = new StringBuffer(count);
        int pos = 0; char c = 0;
        if (match == null)
            match = "";
        if (replace == null)
            replace = "";
        // Characters outside match are kept when match is at least as long as replace. Otherwise
        // only those found in replace at or past match's length survive. translate("abc", "ab",
        // "x") gives "xc".
        boolean copy = (match.length() != 0 && match.length() >= replace.length());
    
        int max = first + count;
        for (int x = first; x < max; x++) {
            c = str.charAt(x);
            pos = match.indexOf(c);
            if (pos >= 0) {
                if (pos < replace.length())
                    b.append(replace.charAt(pos));
            } else if (copy || replace.indexOf(c) >= match.length())
                b.append(c);
        }
        return b.toString();
    }
    
    public static String translate(String str, String match, String replace) {
        return translate(str, 0, str.length(), match, replace);
    }
    
    /** 
    * replaces all words occurring in str with replace, where a word is
    * by default any character string.
    */
    public static String replace(String str, String match, String replace) {
        return replace(str, match, replace, "\0");
    }        

    /** returns a string from str where all occurrences of match (as whole 
     *  words delimited by any of the characters in delims) are replaced by 
     *  replace. If replace is null, this acts as a 'remove' method.
     *  care should be taken not to swap in strings that will give rise to
     *  multiple replacements
     */
    public static String replace(String str, String match, String replace, String delims) {

        if (str == null || match == null || str.length() == 0 || match.length() == 0)
            return str;
            
        int pos = 0, strlen = str.length(), matchlen = match.length();
        int replacelen = replace != null ? replace.length() : 0;
        int delimlen = delims != null ? delims.length() : 0;
        boolean noword = "\0".equals(delims);

        StringBuffer sbuff = new StringBuffer(strlen);
        int cut = 0;
        // With delims " ", replace("a cat catalog", "cat", "dog", " ") gives "a dog catalog".
        while (cut >= 0 && cut < strlen) {
            cut = str.indexOf(match,cut);
            if (cut >= 0) {
                // ...only perform the replace if we have a word match
                // according to the delimiters
                if (noword || 
                      (cut == 0 || delimlen > 0 && delims.indexOf(str.charAt(cut-1)) >= 0
                                || delimlen == 0 && !Character.isLetterOrDigit(str.charAt(cut-1)))
                    && (cut + matchlen == strlen || delimlen > 0 && delims.indexOf(str.charAt(cut + matchlen)) >= 0
                                || delimlen == 0 && !Character.isLetterOrDigit(str.charAt(cut + matchlen)))
                      ) {
                    if (cut > pos)
                        sbuff.append(str.substring(pos,cut));
                    if (replacelen > 0)
                        sbuff.append(replace);
                    pos = cut + matchlen;
                }
                // The search resumes past each occurrence, whole word or not, so overlapping
                // occurrences are skipped. Inserted text is never rescanned, since the search runs
                // on str.
                cut += matchlen;
            }
        } 
        if (pos < strlen)
            sbuff.append(str.substring(pos));
        return sbuff.toString();
    }

    public static String substitute(String str, String match, String delims, String in, String  out,
        String normalise, Map substitute) {
        
        // if no match values specified, substitute each character in input with its corresponding
        // character in out, or keep it as is, according to whether it is found in in.
        if (str == null || str.length() == 0)
            return str;
            
        if (match == null || match.length() == 0)
            match = in;
        // An empty delims string disables word splitting, while null selects whitespace.
        if (delims == null)
            delims = " \t\n\r";
        
        int len = str.length();
        String[] matchStr = null;
        StringBuffer sb = new StringBuffer(len + 64), wb = new StringBuffer(256);

        if (delims.length() > 0) {
            // ...replace all delimiters in match with the first delimiter
            char c = delims.charAt(0);
            wb.setLength(0);
            for (int i = 0; i < delims.length(); i++)
                wb.append(c);
            String ndelim = wb.toString();
            // Every delimiter in match becomes the first delimiter before splitting, and a run of
            // them one. With the default delimiters, "foo\t bar" gives the words foo and bar, and
            // match becomes "fb".
            match = normalise(translate(match, delims, ndelim), ndelim).trim();
            int count = count(match, c);
            if (count > 0) {
                // ...create a set of prefixes from match
                int word = 0, i = 0, pos = 0;
                matchStr = new String[count+1];
                while ((word = match.indexOf(c, pos)) > pos) { 
                    matchStr[i++] = match.substring(pos, word);
                    pos = word + 1;
                }
                if (pos < match.length())
                    matchStr[i] = match.substring(pos);
                
                // ...reduce this set of prefixes to a minimal character set of first chars
                wb.setLength(0);
                for (i = 0; i < matchStr.length; i++) {
                    String tmp = matchStr[i].substring(0,1);
                    if (wb.indexOf(tmp) < 0)
                        wb.append(tmp.charAt(0));
                }
                match = wb.toString();
            }
        }
        
        if (in == null)
            in = "";
        if (out == null)
            out = "";
        
        boolean copy = in.length() != 0 && in.length() >= out.length();
        int pos = -1, word = 0, del = 0, delp = 0;
        char cn, c = 0, cp;
        // Prefetching gives each pass the previous, current and next input characters. cp is the
        // untranslated previous one, which the normalise test compares against.
        cn = str.charAt(0);

        int i;
        for (i = 0; i < len; i++) {
            // prefetch lookahead and lookbehind
            cp = c; c = cn;
            cn = (i < len - 1) ? str.charAt(i+1) : 0;
            int dlm = delims.indexOf(c);
            // ...identify whole words matching prefixes
            if (pos < word && match.indexOf(c) >= 0) {
                // With no word list, any character of match marks the word as matched.
                if (matchStr != null) {
                    for (int j = 0; j < matchStr.length; j++) {
                        if (str.regionMatches(i,matchStr[j],0,matchStr[j].length())) {
                            pos = i;
                            break;
                        }
                    }
                } else
                    pos = i;
            }
        
            // Within a matched word, a delimiter followed by a non-delimiter is translated and
            // does not end the word. Only a delimiter followed by another delimiter, or one at the
            // end of str, closes it.
            if (pos >= word && (dlm < 0 || cn != 0 && delims.indexOf(cn) < 0)) {
                dlm = -1;
                int idx = in.indexOf(c);
                if (idx >= 0) {
                    // ...replace current character with corresponding character from
                    // the substitution string if one exists
                    if (idx < out.length())
                        c = out.charAt(idx);
                    // ...if this is the end of a group of delimiters...
                    if (c == cp && normalise.indexOf(c) >= 0)
                        del ++;
                    else
                        sb.append(c);
                } else if (copy || out.indexOf(c) >= in.length()) {
                    // ...if this is the end of a group of delimiters...
                    if (c == cp && normalise.indexOf(c) >= 0)
                        del ++;
                    else
                        sb.append(c);
                }
            } else
                sb.append(c);
            
            // Output lags input by the characters dropped through normalising. With two dropped
            // before a word starting at 10, its translated form starts at output index 8.
            if (dlm >= 0) {
                // ...record the translated word against its original
                if (substitute != null && pos >= word)
                    substitute.put(sb.substring(word - delp,i - del),str.substring(word,i)); 
                word = i + 1;
                delp = del;
            }
        }
        // The last word has no closing delimiter, so it is recorded here. With no delimiters, the
        // whole output maps to the whole input.
        if (substitute != null) {
            if (delims.length() > 0) {
                if (pos >= word)
                    substitute.put(sb.substring(word - delp,i - del),str.substring(word,i));
            } else
                substitute.put(sb.toString(),str);
        }
        return sb.toString();
    }

    public static String substitute(String str, Map mapping) {
        
        if (mapping.size() == 0)
            return str;
        
        String result = str;
        Map.Entry entry = null;
        Iterator iter = mapping.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            // Entries apply in the map's iteration order to the result so far, as partial matches.
            // A later key can match text an earlier value inserted, and a null value removes its
            // key.
            result = replace(result,(String)entry.getKey(),(String)entry.getValue());
        }
        return result;
    }
        
            
}
