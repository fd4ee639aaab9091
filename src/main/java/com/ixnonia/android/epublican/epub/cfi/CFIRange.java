package com.ixnonia.android.epublican.epub.cfi;

import java.util.ArrayList;
import java.util.List;

/**
 * A range is composed of a common {@link Step} series relative 
 * to which a start and end {@link CFIPoint} are sequentially 
 * contained in specification document order. A {@link CFIRange}
 * can describe a {@link CFIPoint} range of any size from the spine
 * or a single resource to a text range less than a single character.
 */
public class CFIRange extends CFI
{
    /**
     * toString assumes the serialized start and end each begin with common's text.
     */
    public CFIRange(CFIPoint common, CFIPoint start, CFIPoint end)
    {
        this.common = common;
        this.start = start;
        this.end = end;
    }
    
    
    /**
     * Creates a {@link CFI} range, using start and end points, from the 
     * lowest common point as the common point
     * @param start -- the start point of the {@link CFIRange}
     * @param end -- the end point of the {@link CFIRange}
     * @return the constructed {@link CFIRange} instance
     * @throws CFIException if the start is after the end
     */
    public static CFIRange createRangeFromPoints(CFIPoint start, CFIPoint end) throws CFIException
    {
        if (start.compareTo(end) > 0)
        {
            throw new CFIException("The start point for a range must not be after the end.");
        }
        
        // commonWith never includes start's last step, so /4/2/6 and /4/2/8 share /4/2.
        Steps common = start.getSteps().commonWith(end.getSteps());
        return createRangeFromPoints(new CFIPoint(common), start, end);
    }
    
    
    
    /**
     * Creates a {@link CFIRange} with a common point, a start, and an end {@link CFIPoint}
     * @param common -- the common {@link CFIPoint}
     * @param start -- the start {@link CFIPoint}
     * @param end -- the last {@link CFIPoint}
     * @return a new {@link CFIRange} reference
     * @throws CFIException thrown if a CFIPoint range exception occurs due to a range error
     */
    public static CFIRange createRangeFromPoints(CFIPoint common, CFIPoint start, CFIPoint end) throws CFIException
    {
        
        return new CFIRange(common,start,end);
    }
    
    
    /**
     * Returns a CFIRange whose common point is the deepest {@link Step} shared by the start and end points.
     * 
     * @param start -- the start {@link CFIPoint} of the {@link CFIRange}
     * @param end -- the last {@link CFIPoint} of the {@link CFIRange}
     * 
     * @return the new {@link CFIRange} instance
     * @throws CFIException if the common point cannot be parsed
     */
    public static CFIRange createLowestCommonRangeFromPoints(CFIPoint start, CFIPoint end) throws CFIException
    {
        List<Step> steps = findCommonSteps(start, end);
        
        // get throws when the points share no first step. A step's toString renders its full path,
        // so parsing it rebuilds the common point.
        Step lowest = steps.get(steps.size()-1);
        CFIPoint common = (CFIPoint)CFIParser.parse(lowest.toString());
        return new CFIRange(common,start,end);
    }
    
    
    /**
     * Creates a {@link CFIRange} by looking for the shallowest relative common point, uses the first {@link Step} in steps of the common
     * beginning {@link CFIPoint} to build the common range {@link CFIPoint}.
     * @param start -- the first {@link CFIPoint} in the {@link CFIRange}
     * @param end -- the last {@link CFIPoint} in the {@link CFIRange}
     * @return the constructed {@link CFIRange} instance
     * @throws CFIException if a range parse problem occurs
     */
    public static CFIRange createContainedRangeFromPoints(CFIPoint start, CFIPoint end) throws CFIException
    {
        List<Step> steps = findCommonSteps(start, end);
        
        // The first shared step: /6/4!... and /6/8!... give /6.
        Step shallowest = steps.get(0);
        CFIPoint common = (CFIPoint)CFIParser.parse(shallowest.toString());
        return new CFIRange(common,start,end);
    }
    
    /**
     * Returns a common range at CFI depth with start and end CFIPoints from source points.
     * 
     * @param start -- a start point
     * @param end -- an end point
     * @param depth -- the depth of the common point, &gt;= 1
     * 
     * @return a {@link CFIRange} for the passed in arguments
     * @throws CFIException if the CFI cannot be produced from the specified points
     */
    public static CFIRange createCommonRangeFromPoints(CFIPoint start, CFIPoint end, int depth) throws CFIException
    {
        // Reparsing gives fresh Step objects, so the returned range shares none with the
        // arguments.
        start = (CFIPoint)CFIParser.parse(start.toString());
        end = (CFIPoint)CFIParser.parse(end.toString());

        List<Step> steps = findCommonSteps(start, end);
        
        int commonSize = steps.size();
        if (commonSize < depth)
        {
            Step deepest = commonSize > 0 ? steps.get(commonSize-1) : null;
            throw new CFIException("Cannot create common range of depth:"+depth+" for common steps:"+deepest);
        }
        
        
        // depth counts from 1: depth 2 over shared steps /6 and /4 picks /6/4.
        Step layerStep = steps.get(depth-1);
        CFIPoint common = (CFIPoint)CFIParser.parse(layerStep.toString());
        return new CFIRange(common,start,end);
    }


    /**
     * Collects leading steps whose full serialized paths match and stops at the first difference
     * or at the end of the shorter point; setting i to size ends the loop. j always equals i.
     */
    private static List<Step> findCommonSteps(CFIPoint start, CFIPoint end)
    {
        List<Step> steps = new ArrayList<Step>();
        
        Steps startSteps = start.getSteps();
        
        int size = Math.min(startSteps.size(), end.getSteps().size());
        for (int i = 0, j = 0; i < size; i++,j++)
        {
            Step left = startSteps.get(i);
            Step right = end.getSteps().get(j);
            
            if (left.equals(right))
            {
                steps.add(left);
            }
            else
            {
                i = size;
            }
        }
        return steps;
    }
    
    public CFIPoint getCommon()
    {
        return common;
    }
    public CFIPoint getStart()
    {
        return start;
    }
    public CFIPoint getEnd()
    {
        return end;
    }

    
    @Override
    public int compareTo(CFI cfi)
    {
        int order = 0;

        if (equals(cfi))
        {
            order = 0;
        }
        else if (cfi instanceof CFIPoint)
        {
            CFIPoint point = (CFIPoint)cfi;
            // Against a point, only this range's start is compared.
            order = start.compareTo(point);
        }
        else
        {
            CFIRange that = (CFIRange)cfi;
            
            // Two ranges order by start, then by end.
            order = start.compareTo(that.start);
            if (order == 0)
            {
                order = end.compareTo(that.end);
            }

        }
        return order;
    }

    
    /**
     * @param startSpineIndex -- zero based spine index
     * @param endSpineIndex -- zero based spine index
     * @return true if the range is spine rooted, deeper than two steps and the
     * spine indexes differ
     */
    private boolean isSpineRootedMultipleDocs(int startSpineIndex, int endSpineIndex)
    {
        return isSpineRooted() && depth() > 2  && startSpineIndex != endSpineIndex;
    }

    
    private boolean isSpineRooted()
    {
        return common.depth() == 1 && common.getSteps().get(0).getValue() == 6;
    }


    @Override
    public String toString()
    {
        String cfi = null;
        
        String comm = common.toString();
        int commonLen = comm.length();
        
        // start and end are written relative to common by cutting off common's length. Common
        // /6/4!/4 with start /6/4!/4/2/1:0 and end /6/4!/4/2/1:5 gives "/6/4!/4,/2/1:0,/2/1:5".
        cfi = comm + ","+start.toString().substring(commonLen)+","+end.toString().substring(commonLen);
        
        return cfi;
    }

    @Override
    public CFIPoint asStartingPoint()
    {
        return start;
    }


    @Override
    public CFIPoint asEndingPoint()
    {
        return end;
    }


    /**
     * The depth of a CFIRange is the smallest depth of the {@link #getStart()} or {@link #getEnd()} points
     */
    @Override
    public int depth()
    {
        return Math.min(start.depth(),end.depth());
    }


    @Override
    public boolean inPackage()
    {
        return common.inPackage() && start.inPackage() && end.inPackage();
    }


    @Override
    public CFIRange toDepth(int depth)
    {
        CFIRange range = null;
        
        try
        {
            // Both points are cut to depth and a new common is computed. The checked exception is
            // rethrown unchecked because toDepth does not declare it.
            range = createRangeFromPoints(start.toDepth(depth), end.toDepth(depth));
        }
        catch (CFIException e)
        {
            throw new RuntimeException(e);
        }
        
        return range;
    }
    
    private int documentCount()
    {
        int startDocIndex = start.getSteps().getStepValue(1);
        int endDocIndex = end.getSteps().getStepValue(1);
        
        return (endDocIndex - startDocIndex)/2 + 1;
    }
    
    
    private final CFIPoint common;
    private final CFIPoint start;
    private final CFIPoint end;


    private static final long serialVersionUID = -22115005180074302L;

}
