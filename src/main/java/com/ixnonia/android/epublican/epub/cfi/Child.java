package com.ixnonia.android.epublican.epub.cfi;

/**
 * A child of an ePub document refers to one of the child nodes of the preceding element (as counted
 * by the DOM childNodes property). Positions are numbered starting at 1. The first child is step / 2, the second 
 * child is step / 4, and so on.
 */
public abstract class Child extends Step
{
    protected Child(int value, String assertion, Step parent)
    {
        super(value, assertion, parent);
    }
    
    /**
     * Creates the correct {@link Child} subclass or throws an {@link CFIException}
     * @param value -- the Step value - if odd {@link TextNode} else {@link ElementNode} instance
     * @param assertion -- the assertion for the step - can be null
     * @param parent -- the parent {@link Step}
     * @return the correct subclass of {@link Child}
     * @throws CFIException if the value is zero
     */
    public static Child create(int value, String assertion, Step parent) throws CFIException
    {
        // A zero value is rejected, because positions are numbered from 1.
        if (value == 0)
        {
            throw new CFIException("Bad child step value '"+value+"'");
        }
        
        // Odd values are text nodes and even values are elements: 1 and 3 are text, 2 and 4 are
        // elements.
        if (value % 2 == 1)
        {
            return new TextNode(value, assertion, parent);
        }
        else
        {
            return new ElementNode(value, assertion, parent);
        }
    }

    /**
     * Every child subclass prints with '/'.
     */
    @Override
    public char seperator()
    {
        return Step.SEPERATOR_CHILD;
    }


}
