package com.ixnonia.android.epublican.epub.cfi;

/**
 * Represents a single position in the ePub document specified by
 * the {@link Steps} represented by the CFIPoint
 * @see CFIRange for the range unit for representing both a CFI level range
 * a document level range, and a character level range.
 */
public class CFIPoint extends CFI
{
    /**
     * Keeps the given list itself, so later changes to it show through this point.
     */
    public CFIPoint(Steps steps)
    {
        this.steps = steps;
    }

    
    /**
     * Returns the {@link Step} instances that represent the point as parsed
     * from the serialized string representation of the {@link CFIPoint}.
     * @return the {@link Steps} making up the {@link CFIPoint}
     */
    public Steps getSteps()
    {
        return steps;
    }

    
    @Override
    public int compareTo(CFI cfi)
    {
        int order = 0;
        // Equal serialized forms compare as 0 before any step is examined.
        if (!equals(cfi))
        {
            if (!(cfi instanceof CFIPoint))
            {
                // Against a range, the range's ordering is negated, and that ordering compares the
                // range's start with this point.
                order = -((CFIRange)cfi).compareTo(this);
            }
            else
            {
                CFIPoint that = (CFIPoint)cfi;
                order = steps.compareTo(that.steps);
            }
        }
        return order;
    }



    @Override
    public String toString()
    {
        return steps.toString();
    }


    @Override
    public int depth()
    {
        return steps.size();
    }

    
    @Override
    public boolean inPackage()
    {
        for (Step step : steps)
        {
            if (step instanceof Indirection)
            {
                return false;
            }
        }
        return true;
    }

    
    @Override
    public CFIPoint toDepth(int depth)
    {
        // Returns this when depth is not below the current depth. A shorter point shares the Step
        // objects of this one.
        CFIPoint point = this;
        if (depth < depth())
        {
            Steps subSteps = new Steps(steps.subList(0, depth));
            point = new CFIPoint(subSteps);
        }
        return point;
    }

    
    @Override
    public CFIPoint asEndingPoint()
    {
        return this;
    }

    @Override
    public CFIPoint asStartingPoint()
    {
        return this;
    }
    
    /**
     * @return true if the {@link CFIPoint} is a document path
     * resource.  Such a path specifies a spine or manifest document
     * that is part of the reading but not a specific offset in the
     * document.  These resources can be SVG, XHTML, CSS, JPEG, or any
     * other type of format.  Generic point handling may fail on such
     * resources.
     */
    public boolean isResource()
    {
        // Exactly three steps with the third an indirection, such as /6/4!: a whole document with
        // no path inside it.
        return steps.size() == 3 && isIndirect();
    }
    /**
     * Convenience method
     * @return true if path is a CFIPoint to a spine resource
     */
    public boolean isSpineResource()
    {
        return isResource() && isDecendedFromSpine();
    }

    /**
     * Convenience method
     * @return true if path is a CFIPoint to a manifest resource
     */
    public boolean isManifestResource()
    {
        return isResource() && isDecendedFromManifest();
    }

    /**
     * @return true if this has the spine step (6) as first step
     */
    public boolean isDecendedFromSpine()
    {
        // Needs at least one step; ArrayList.get throws on an empty list.
        return 6 == steps.getStepValue(0);
    }


    /**
     * @return true if this has the manifest step (4) as first step
     */
    public boolean isDecendedFromManifest()
    {
        return 4 == steps.getStepValue(0);
    }

    /**
     * Returns true if the path points indirectly to another
     * document in the package typically a spine or manifest
     * resource.  Note that the {@link CFIPoint} instance can
     * point directly at a spine/manifest resource or be a range.  
     * The steps relevant to find out if such a resource  or 
     * a range points indirectly are represented as:
     * <pre>
     * <code>
     * /{6}/{n}!{assertion}:/ -> spine indirection:step:offset
     * /{4}/{n}!{assertion}:/ -> manifest indirection:step:offset
     * </code>
     * </pre>
     * And can occur as a single occurrence on a point or a range, as a point or step like so:
     * <pre>
     * <code>
     * /{6}/{n}!{assertion}:/ -> spine indirection:step:offset 
     * /{6}/{n}!{assertion}:/ , /{..}/ , {..}/ -> spine indirection:step:offset range start:end:common
     * /{4}/{n}!{assertion}:/ -> manifest indirection:step:offset
     * /{4}/{n}!{assertion}:/ , /{..}/ , {..}/ -> manifest indirection:step:offset range start:end:common
     * </code>
     * </pre>
     * @return true if path points indirectly to a spine or manifest document
     */
    public boolean isIndirect()
    {
        // The indirection must be the third step: /6/4!/4/2 qualifies, /6/4/2!/4 does not.
        return steps.size()>2 && steps.get(2) instanceof Indirection;
    }
    
    /**
     * Convenience method for seeing if a {@link CFIPoint} path
     * is a spine fragment returns true if following steps after
     * indirection step.
     * @return true if this is an indirect spine path
     */
    public boolean isIndirectSpineFragment()
    {
        // More than three steps means the path continues past /6/n!.
        return isIndirect() && isDecendedFromSpine() && steps.size() > 3;
    }


    /**
     * Returns a Direct CFIPoint if we have an Indirect CFIPoint.
     * This removes the /6/x! start to start the treatment like the page
     * document is a starting point.
     * 
     * @return a clear depth CFIPoint
     */
    public CFIPoint asDirect()
    {
        // Drops the first three steps, so /6/4!/4/2/1:3 becomes /4/2/1:3. subList throws when
        // fewer than three steps exist. The steps come from a reparsed copy, so detaching the
        // first one below leaves this point's own steps whole.
        Steps copy;
        try
        {
            copy = ((CFIPoint)CFIParser.parse(toString())).getSteps();
        }
        catch (CFIException e)
        {
            throw new RuntimeException(e);
        }
        CFIPoint point = new CFIPoint(new Steps(copy.subList(3, copy.size())));
        
        // detach the first remaining step from the removed steps
        if (point.getSteps().size() > 0)
        {
            point.getSteps().get(0).setParent(null);
        }
        return point;
    }


    
    private Steps steps;
}
