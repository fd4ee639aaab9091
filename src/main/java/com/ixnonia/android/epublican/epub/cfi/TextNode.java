package com.ixnonia.android.epublican.epub.cfi;

/**
 * A text node of an ePub XHTML document refers to one of the text node children of the 
 * preceding element (as counted by the DOM childNodes property). Text node positions are 
 * numbered according to the odd numbers after the even element value steps: the first 
 * text node is step value 1, the second is step value 3, and so on. Use of the text node 
 * indirection step is optional, as it is always possible to use a character offset.
 * 
 */
public class TextNode extends Child
{
    protected TextNode(int value, String assertion, Step parent)
    {
        super(value,assertion,parent);
    }

    /**
     * Shares the child precedence, so /1 and /2 siblings order by value alone.
     */
    @Override
    public int precedance()
    {
        return Step.PRECEDANCE_CHILD;
    }
}
