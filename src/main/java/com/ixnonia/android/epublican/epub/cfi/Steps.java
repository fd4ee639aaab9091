/*
 * An ordered list of CFI steps that serializes through its last step, because each step's toString
 * walks its parent chain. Points and ranges hold one each and use it for ordering, common-prefix
 * building and spine or manifest checks.
 */
package com.ixnonia.android.epublican.epub.cfi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A List subclass that helps resolve CFIPoint comparisons
 * @see CFIPoint
 */
public class Steps extends ArrayList<Step> implements Comparable<Steps>, Serializable
{

    public Steps(List<Step> steps)
    {
        super(steps);
    }
    
    
    private Steps()
    {
        super();
    }
    

    public Steps(Steps source)
    {
        super(source);
    }

    
    public Steps commonWith(Steps that)
    {
        Steps common = new Steps();
        
        int thatSize = that.size();
        // the last step of this is never included
        int limit = Math.min(size()-1, thatSize);
        // Stops at the first mismatch using s; e.g. /6/4!/2 against /6/4!/8 yields /6/4!.
        for (int i = 0, s = 0; i < limit && s == 0; i++)
        {
            Step step = get(i);
            
            if (step.equals(that.get(i)))
            {
                common.add(step);
            }
            else
            {
                s = -1;
            }
        }
        
        return common;
    }
    
    public Steps difference(Steps that)
    {
        // Drops that.size() leading steps; subList throws if that is longer.
        Steps difference = new Steps(this.subList(that.size(),this.size()));
        return difference;
    }
    


    @Override
    public int compareTo(Steps steps)
    {
        int score = 0;
        int sCount = 0;
        for (Step step : this)
        {
            if (sCount < steps.size())
            {
               score = step.compareTo(steps.get(sCount));
               sCount++;
            }
            else
            {
                // Only reached while every shared step matched, so this list is longer.
                score = Integer.MAX_VALUE;
            }
             
            if (score != 0)
            {
                break;
            }
        }

        // Equal shared prefix: the shorter list sorts first, so /6/4 precedes /6/4/2.
        if (score == 0 && steps.size() > size())
        {
            score = -1;
        }
        else if (score == 0 && steps.size() < size())
        {
            score = 1;
        }
        
        return score;
    }
    
    
    @Override
    public String toString()
    {
        return size() == 0 ? "" : lastStep().toString();
    }

    
    public Step lastStep()
    {
        Step step = null;
        if (!isEmpty())
        {
            step = get(size()-1);
        }
        return step;
    }

    
    public int getStepValue(int index)
    {
        // Throws IndexOutOfBoundsException past the end.
        return get(index).getValue();
    }


    private static final long serialVersionUID = -5175129867274642550L;
}
