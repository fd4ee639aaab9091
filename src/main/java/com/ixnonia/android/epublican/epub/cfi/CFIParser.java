package com.ixnonia.android.epublican.epub.cfi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles Canonical Fragment Identifier string parsing. For clients
 * almost all method calls should be to the {@link #parse(String)} method.
 * The other methods are sub-methods.
 */
public class CFIParser
{
    /**
     * Splits the unwrapped Canonical Fragment Identifier into its comma separated parts, the serialized string may
     * have three parts for a {@link CFIRange} or just one for a {@link CFIPoint}
     * @param cfi -- the serialized string
     * @return the parts of the serialized string
     * @throws CFIException if a parse error occurs
     */
    public static String[] parts(String cfi) throws CFIException
    {
        return parts(cfi,true);
    }
    
    /**
     * Splits the unwrapped Canonical Fragment Identifier into its comma separated parts, the serialized string may
     * have three parts for a {@link CFIRange} or just one for a {@link CFIPoint}
     * @param cfi -- the serialized string
     * @param acceptSpacesInAssertion -- true if commas inside bracketed assertions should not split
     * @return the parts of the serialized string
     * @throws CFIException if a parse error occurs
     */
    public static String[] parts(String cfi, boolean acceptSpacesInAssertion) throws CFIException
    {
        // unwrap runs first, so an epubcfi(...) wrapper is stripped. The plain comma split also
        // breaks on commas inside [..] assertions.
        return acceptSpacesInAssertion ? 
               PARTS_PATTERN.split(unwrap(cfi)) : PARTS_NO_ASSERTION_PATTERN.split(unwrap(cfi));
    }

    /**
     * Parses the string representation of a collection of CFI steps returning the {@link List} of {@link Step} representations where each path 
     * child and character offset is a separate {@link Step} with its value representing the node position (the ordinal position 
     * or child index) of an element node or text node.
     * @param steps -- the serialized string
     * @return the parsed {@link Step} list
     * @throws CFIException if a parse error occurs
     */
    public static List<Step> steps(String steps) throws CFIException
    {
        return steps(steps,true,null);
    }
        
    /**
     * Parses the string representation of a collection of CFI steps returning the {@link List} of {@link Step} representations where each path 
     * child and character offset is a separate {@link Step} with its value representing the node position (the ordinal position 
     * or child index) of an element node or text node.
     * @param steps -- the serialized string
     * @param acceptSpacesInAssertion -- true if bracketed assertions should be parsed
     * @param parent -- the {@link Step} from which the steps derive
     * @return the parsed {@link Step} list
     * @throws CFIException if a parse error occurs
     */
    public static List<Step> steps(String steps, boolean acceptSpacesInAssertion, Step parent) throws CFIException
    {
        List<Step> tokens = null;
        // With assertions the regex split is used. Without them, the character scanner splitPart
        // is used.
        if (acceptSpacesInAssertion)
        {
            Pattern pattern = acceptSpacesInAssertion ? 
                              STEP_PATTERN : STEP_NO_ASSERTION_PATTERN;
            
            Matcher matcher = pattern.matcher(steps);
            // split yields the text between separators, and values[0] is what precedes the first
            // one. So "/4/2[x]:3" gives ["", "4", "2[x]", "3"], and match n pairs with values[n].
            String[] values = steps.split(pattern.pattern());
            
            int position = 1;
            tokens = new ArrayList<>(values.length-1);
            while (matcher.find())
            {
                String value = "";
                // split drops trailing empty strings, so a separator at the very end has no value
                // and leaves value empty.
                if (values.length > position)
                {
                    value = values[position];
                }
                // Only the leading digits form the step value: "2[x]" gives "2", and an empty
                // value gives null.
                String localValue = preceedingDigits(value);
                
                String assertion = null;
                if (acceptSpacesInAssertion)
                {
                    Matcher assertMatcher = ASSERTION_PATTERN.matcher(value);
                    if (assertMatcher.find())
                    {
                        // Group 2 is the bracket content, still escaped.
                        assertion = assertMatcher.group(2);
                    }
                }
                
                // Each new step takes the previous one as parent, so its toString renders the
                // whole path up to it.
                parent = Step.create(steps.charAt(matcher.start()),localValue, assertion, parent);
                tokens.add(parent);
                
                position++;
            }
        }
        else
        {
            List<StepValue> values = splitPart(steps);
            tokens = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++)
            {
                StepValue stepValue = values.get(i);
                // Separator 0 marks text before the first separator; it produces no step.
                if (stepValue.getSeparator() != 0)
                {
                    parent = Step.create(stepValue.getSeparator(), stepValue.getValue(), null, parent);
                    tokens.add(parent);
                }
            }
        }
        
        return tokens;
    }
        
    
    public static String unwrap(String cfi) throws CFIException
    {
        String result = cfi;
        // Only text with the epubcfi( prefix is unwrapped; other text is returned as is.
        // "epubcfi(/6/4)" becomes "/6/4", where 8 is the length of "epubcfi(".
        if (result.startsWith("epubcfi("))
        {
            if (!result.endsWith(")"))
            {
                throw new CFIException("Missing ')' for :"+result);
            }
            result = result.substring(8,result.length()-1);
        }
        return result;
    }
    
    /**
     * Returns the {@link CFI} instance for the the parsed Canonical Fragment Identifier, the serialized string may
     * have three parts for a {@link CFIRange} or just one for a {@link CFIPoint}
     * @param cfi -- the serialized string
     * @return the new {@link CFI} instance
     * @throws CFIException if a parse error occurs
     */
    public static CFI parse(String cfi) throws CFIException
    {
        return parse(cfi, true);
    }
    
    /**
     * Returns the {@link CFI} instance for the the parsed Canonical Fragment Identifier, the serialized string may
     * have three parts for a {@link CFIRange} or just one for a {@link CFIPoint}
     * @param cfi -- the serialized string
     * @param acceptSpacesInAssertion -- true if bracketed assertions should be parsed
     * @return the new {@link CFI} instance
     * @throws CFIException if a parse error occurs
     */
    public static CFI parse(String cfi, boolean acceptSpacesInAssertion) throws CFIException
    {
        String[] parts = parts(cfi,acceptSpacesInAssertion);
        CFI result = null;
        // Three parts make a range: the common path, then start and end relative to it. Any other
        // count yields a point built from parts[0] alone.
        if (parts.length == 3)
        {
            Steps common = new Steps(steps(parts[0],acceptSpacesInAssertion, null));
            // start and end copy common's list. Their first own step takes common's last step as
            // parent, so the common Step objects are shared by all three points.
            Steps start = new Steps(common);
            Steps end = new Steps(common);
            
            start.addAll(steps(parts[1],acceptSpacesInAssertion, common.lastStep()));
            end.addAll(steps(parts[2],acceptSpacesInAssertion, common.lastStep()));
            
            CFIPoint c = new CFIPoint(common);
            CFIPoint s = new CFIPoint(start);
            CFIPoint e = new CFIPoint(end);
            
            // A start sorting after its end is rejected; an equal start and end is accepted.
            if (s.compareTo(e) > 0)
            {
                throw new CFIException("Bad Range - end position cannot be before start");
            }
            
            result = new CFIRange(c, s, e);
        }
        else
        {
            Steps cfiSteps = new Steps(steps(parts[0],acceptSpacesInAssertion,null));
            result = new CFIPoint(cfiSteps);
        }
        return result;
    }
    
    /**
     * Return the assertion text with proper escaping based on rules in the
     * EPUB 3 specification for Canonical Fragment Identifiers.
     * @param assertion -- the CFI specification assertion
     * @return escaped text
     */
    public static String escape(String assertion)
    {
        String escaped = assertion; 
        // '^' is replaced first. Doing it later would double the carets added for the other
        // characters. "a[b" becomes "a^[b".
        for (int i = 0; i < SPECIAL_CHARACTERS.length; i++)
        {
            escaped = escaped.replace(SPECIAL_CHARACTERS[i], ESCAPED_CHARACTERS[i]);
        }
        return escaped;
    }
    
    /**
     * Return the assertion text with proper unescaping based on rules in the
     * EPUB 3 specification for Canonical Fragment Identifiers.
     * @param assertion -- the CFI specification assertion
     * @return unescaped text
     */
    public static String unEscape(String assertion)
    {
        String escaped = assertion; 
        // Replacements run in the same array order as in escape.
        for (int i = 0; i < ESCAPED_CHARACTERS.length; i++)
        {
            escaped = escaped.replace(ESCAPED_CHARACTERS[i], SPECIAL_CHARACTERS[i]);
        }
        return escaped;
    }


    
    /**
     * Matches a separator only outside a bracketed assertion. The lookahead rejects a separator
     * followed by ']' with no '[' in between.
     */
    private static final Pattern STEP_PATTERN = Pattern.compile("(!|\\/|:)(?![^\\[]*\\])");
    private static final Pattern STEP_NO_ASSERTION_PATTERN = Pattern.compile("(!|\\/|:)");
    private static final Pattern VALUE_PATTERN = Pattern.compile("(\\d+)");
    
    /**
     * Captures a trailing bracket pair whose brackets are not preceded by '^'. The greedy .* spans
     * from the leftmost such '[' to the final ']'.
     */
    private static final Pattern ASSERTION_PATTERN = Pattern.compile("(?<!\\^)(\\[(.*)(?<!\\^)\\])$");
    /**
     * Splits on commas outside brackets, in the same way STEP_PATTERN treats separators.
     */
    private static final Pattern PARTS_PATTERN = Pattern.compile("(,)(?![^\\[]*\\])");
    private static final Pattern PARTS_NO_ASSERTION_PATTERN = Pattern.compile(",");
    
    /**
     * Index-aligned with ESCAPED_CHARACTERS; both arrays must keep the same order and length.
     */
    private static final String[] SPECIAL_CHARACTERS = new String[]
    {
        "^",
        "[",
        "]",
        "(",
        ")",
        ",",
        ";"
    };
    
    private static final String[] ESCAPED_CHARACTERS = new String[]
    {
        "^^",
        "^[",
        "^]",
        "^(",
        "^)",
        "^,",
        "^;"
    };
    
    /**
     * Returns the run of digits at the start, or null when source is null, empty, or starts with a
     * non-digit. "12[x]" gives "12"; lastDigit ends as the index of the final leading digit.
     */
    private static String preceedingDigits(String source)
    {
        String preceedingDigits = null;
        if (source != null && !source.isEmpty())
        {
            int lastDigit = -1;
            for (int i = 0; i < source.length(); i++)
            {
                if (Character.isDigit(source.charAt(i)))
                {
                    lastDigit++;
                }
                else
                {
                    break;
                }
            }
            if (lastDigit >= 0)
            {
                preceedingDigits = source.substring(0,lastDigit+1);
            }
        }
        return preceedingDigits;
    }

    
    /**
     * Scans for '/', '!' and ':' and pairs each value with the separator before it. "/6/4!/4"
     * gives (0,""), ('/',"6"), ('/',"4"), ('!',""), ('/',"4"). A separator that ends the string
     * adds no entry.
     */
    private static List<StepValue> splitPart(String source)
    {
        ArrayList<StepValue> values = new ArrayList<>();
        if (source != null)
        {
            int length = source.length();
            char last = 0;
            int position = 0;
            
            int LAST_STEP = length-1;
            for (int i = 0; i < source.length(); i++)
            {
                char token = source.charAt(i);
                boolean split = token == '/' || token == '!' || token == ':';
                if (split)
                {
                    // Adjacent separators, as in "!/", give an empty value. That is enough for
                    // '!', whose digits Step.create ignores.
                    if (i - position < 2)
                    {
                        values.add(new StepValue(last,""));
                    }
                    else
                    {
                        int offset = position+1;
                        values.add(new StepValue(last,source.substring(offset,i)));
                        position = offset;
                    }
                    
                    position = i;
                    last = token;
                    
                }
                else if (i == LAST_STEP)
                {
                    int offset = position+1;
                    values.add(new StepValue(last,source.substring(offset)));
                }
            }
            
        }
        return values;
    }
    
    
    /**
     * One separator and the raw text that follows it; separator 0 means no separator preceded the
     * text.
     */
    private static class StepValue
    {
        private StepValue(char separator, String value)
        {
            this.separator = separator;
            this.value = value;
        }

        public char getSeparator()
        {
            return separator;
        }

        public String getValue()
        {
            return value;
        }


        private final char separator;
        private final String value;
    }
}
