package com.ixnonia.android.epublican.epub.cfi;

/**
 * A child element of an ePub document refers to one of the child nodes of the preceding 
 * element (as counted by the DOM childNodes property). Every even numbered step is to
 * an element node, and the value of the step is the ordinal position (the index) of 
 * such a child element. The first child in element is step 2, the second child is 4, 
 * the third child is 6.
 * 
 */
public class ElementNode extends Child
{
    protected ElementNode(int value, String assertion, Step parent)
    {
        super(value, assertion,parent);
    }

    /**
     * Same precedence as TextNode, so element and text siblings order by value alone.
     */
    @Override
    public int precedance()
    {
        return Step.PRECEDANCE_CHILD;
    }
}
