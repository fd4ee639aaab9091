package com.ixnonia.android.epublican.epub.cfi;

/**
 * A character offset refers to a character position within the data of the cited text
 * node. Character positions have a start of zero, and increase with each character (by 
 * one) up to end of the text node (inclusive). The parent of the character offset step is 
 * the leaf element step which points to the text node of the character data whose position it 
 * indicates. The value of the character offset step is an integer, a character position.
 */
public class CharacterOffset extends Step
{
    public CharacterOffset(int value, String assertion, Step parent) throws CFIException
    {
        super(value, assertion, parent);
        if (assertion != null)
        {
            // The assertion content is split on commas outside brackets into text before and after
            // the offset; "abc,def" gives two parts.
            String[] assertParts = CFIParser.parts(assertion);
            if (assertParts.length > 2)
            {
                throw new AssertionException("assertion has too many (" + assertParts.length + ") parts!");
            }
            // The leading text cannot be longer than the offset itself: offset 3 allows at most 3
            // characters, counted unescaped, so escape carets do not count.
            if (assertParts.length >= 1 && CFIParser.unEscape(assertParts[0]).length() > value)
            {
                throw new AssertionException("assertion preceding part length larger than value (" + assertParts[0].length() + " > " + value + ") parts!");
            }

            this.setAssertStart(CFIParser.unEscape(assertParts[0]));
            if (assertParts.length == 2) this.setAssertEnd(CFIParser.unEscape(assertParts[1]));
        }
    }
    public String getAssertEnd()
    {
        return assertEnd;
    }

    public void setAssertEnd(String assertEnd)
    {
        this.assertEnd = assertEnd;
    }

    public String getAssertStart()
    {
        return assertStart;
    }

    public void setAssertStart(String assertStart)
    {
        this.assertStart = assertStart;
    }


    @Override
    public char seperator()
    {
        return Step.SEPERATOR_OFFSET;
    }


    @Override
    public int precedance()
    {
        return Step.PRECEDANCE_OFFSET;
    }

    /**
     * Empty rather than null when there is no assertion or no second part.
     */
    private String assertStart = "";
    private String assertEnd = "";


    public static final int GENERATED_ASSERT_SIZE = 10;
}
