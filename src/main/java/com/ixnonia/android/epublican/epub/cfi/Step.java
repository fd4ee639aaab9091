package com.ixnonia.android.epublican.epub.cfi;

import java.io.Serializable;

/**
 * Represents one a collection of steps in a CFIPoint, with subclasses
 * used to represent the different types.
 * 
 * @see CFI
 * @see CFIPoint
 * @see CFIRange
 */
public abstract class Step implements Comparable<Step>, Serializable
{
    /**
     * @param value - the step value
     * @param assertion - the assertion for the step - can be null
     * @param parent -- the parent {@link Step} - null for path to spine
     */
    public Step(int value, String assertion, Step parent)
    {
        this.value = value;
        this.assertion = assertion;
        this.parent = parent;
    }
    
    /**
     * Creates a new step based on the step value char from {@link CFIParser#STEP_PATTERN}
     * this method will use the {@link Child} create method for the context specific subclass
     * @param seperator - the step value separator char from the {@link CFIParser#STEP_PATTERN}
     * @param digits - must be integer or throws number format exception
     * @param assertion - the assertion for the step - can be null
     * @param parent - the parent step
     * @return the {@link Step} implementing subclass
     * @throws CFIException if the separator is unknown
     */
    public static Step create(char seperator, String digits, String assertion, Step parent) throws CFIException
    {
        Step step;
        
        switch (seperator)
        {
            case(SEPERATOR_CHILD):
                // parseInt throws NumberFormatException on null or non-digit text; that exception
                // is not wrapped in CFIException.
                step = Child.create(Integer.parseInt(digits), assertion, parent);
                break;
            case(SEPERATOR_INDIRECTION):
                // Any digits after '!' are ignored; an indirection always carries value 2.
                step = new Indirection(2, assertion, parent);
                break;
            case(SEPERATOR_OFFSET):
                step = new CharacterOffset(Integer.parseInt(digits), assertion, parent);
                break;
            default:
                throw new CFIException("Bad step:"+seperator+digits+"["+assertion+"] for parent:"+parent);
        }
        
        return step;
    }
    

    /**
     * @return the assertion text of the step, or null if none
     */
    public String getAssertion()
    {
        return assertion;
    }
    public void setAssertion(String assertion)
    {
        this.assertion = assertion;
    }

    public abstract char seperator();
    
    /**
     * @return the cfi step value.  0 values are invalid
     * and numbers are treated based on subtype.
     */
    public int getValue()
    {
        return value;
    }

    
    @Override
    public String toString()
    {
        // Builds the full path by recursing through parents, then appends this step's assertion in
        // brackets. The cost grows with depth.
        String path = "";
        
        if (parent != null)
        {
            path = appendToCFIPath(parent.toString());
        }
        else
        {
            path = appendToCFIPath(path);
        }
        
        // end with assertion
        path += assertion != null ? "["+assertion+"]" : "";
        
        return path;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Two steps are equal when their full paths, ancestors and assertions included, print the
        // same.
        return obj instanceof Step && toString().equals(obj.toString());
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same string equals compares, which keeps the two consistent.
        return toString().hashCode();
    }
    
    
    @Override
    public int compareTo(Step that)
    {
        // Precedence decides first: an offset (1) sorts before a child (2), which sorts before an
        // indirection (3). Values break ties.
        int order = precedance() - that.precedance();
        if (order == 0)
        {
            order = value - that.value;
        }
        return order;
    }

    
    public Step getParent()
    {
        return parent;
    }
    public void setParent(Step parent)
    {
        this.parent = parent;
    }


    protected String appendToCFIPath(String cfi)
    {
        return cfi + seperator() + value;
    }


    /**
     * Returns the precedance value of the Step subclass
     */
    public abstract int precedance();

    protected int value;
    protected String assertion;
    protected Step parent;


    /**
     * Lower precedence sorts earlier in Step.compareTo.
     */
    protected static final int PRECEDANCE_OFFSET = 1;
    protected static final int PRECEDANCE_CHILD = 2;
    protected static final int PRECEDANCE_INDIRECTION = 3;
    protected static final char SEPERATOR_CHILD = '/';
    protected static final char SEPERATOR_INDIRECTION = '!';
    protected static final char SEPERATOR_OFFSET = ':';


}
