package com.ixnonia.android.epublican.epub.cfi;

/**
 * An indirection step is immediately preceded by an even step and immediately followed 
 * by a type step. The even step must be the step value (the index) of a child package 
 * document reference element (manifest item, spine item reference), and indicates that 
 * the XML fragment that follows belongs to the child package document referenced in the
 * preceding even step. The child package document must be identifiable from either the 
 * package master identifier assertion, or by the manifest item element reference for 
 * the package document.
 */
public class Indirection extends Step
{
    public Indirection(int value, String assertion, Step parent)
    {
        super(value, assertion, parent);
    }
    
    /**
     * Prints only '!' and never the value, which Step.create always sets to 2, so /6/4!
     * round-trips.
     */
    @Override
    protected String appendToCFIPath(String cfi)
    {
        return cfi + seperator();
    }
    
    @Override
    public int precedance()
    {
        return Step.PRECEDANCE_INDIRECTION;
    }


    @Override
    public char seperator()
    {
        return Step.SEPERATOR_INDIRECTION;
    }
}
