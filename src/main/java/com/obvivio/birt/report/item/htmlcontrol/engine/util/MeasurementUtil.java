/*
 * Converts report dimensions into whole pixels at 96 per inch, for both rendered contents and
 * design elements. Absolute units go through getPixelSize. Percentage widths are resolved by
 * walking up the container chain until an absolute width is found; the chain ends at the first
 * master page's width, or 816 when there is no module. Percentage heights are not resolved.
 * Missing sizes fall back to 640 wide and 480 high.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.ir.DimensionType;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DimensionHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;

public class MeasurementUtil
{

    private static Logger logger = Logger.getLogger( MeasurementUtil.class.getName( ) );

    /**
     * Factor from centimetres to inches; the millimetre conversion reuses it and divides by 10.
     */
    private final static double INCH_PER_CM = 0.393701;
    private final static double DPI = 96;

    /**
     * Only the first master page is read, so get(0) needs the module to have at least one.
     */
    private int getMasterPageWidth( ModuleHandle module )
    {
        if ( module == null )
            return 816;
        SlotHandle masterPages = module.getMasterPages( );
        MasterPageHandle masterPage = (MasterPageHandle) masterPages.get( 0 );
        DimensionHandle size = masterPage.getWidth( );
        return getPixelSize( size.getMeasure( ), size.getUnits( ) );
    }

    private ModuleHandle getModuleHandle( IContent content )
    {
        return content.getReportContent( ).getDesign( ).getReportDesign( );
    }

    private int getContainerWidth( IContent content )
    {
        // A parent with no width defers to its own container, and a percentage parent scales its
        // container's width. For example, content at 50% inside a parent at 50% that sits directly
        // under an 816 px page gives 408, then 204.
        IContent container = (IContent) content.getParent( );
        if ( container == null )
            return getMasterPageWidth( getModuleHandle( content ) );
        DimensionType size = container.getWidth( );
        if ( size == null )
            return getContainerWidth( container );
        if ( "%".equals( size.getUnits( ) ) )
            return (int) ( getContainerWidth( container ) * size.getMeasure( ) / 100 );
        return getPixelSize( size.getMeasure( ), size.getUnits( ) );
    }

    private int getContainerWidth( DesignElementHandle element )
    {
        // A null element, or one with no container, ends at the master page width, which is 816
        // when there is no module.
        DesignElementHandle container = element == null ? null : element
                .getContainer( );
        if ( container == null )
            return getMasterPageWidth( element == null ? null : element
                    .getModuleHandle( ) );
        DimensionValue containerWidth = (DimensionValue) container
                .getProperty( "width" );
        if ( containerWidth != null )
        {
            String unit = containerWidth.getUnits( );
            if ( "%".equals( unit ) )
                return (int) ( containerWidth.getMeasure( )
                        * getContainerWidth( container ) / 100 );
            return getPixelSize( containerWidth.getMeasure( ), unit );
        }
        else
        {
            return getContainerWidth( container );
        }
    }

    public int getHeight( IContent content )
    {
        int pixel = 480;
        DimensionType size = content.getHeight( );
        // Percentage heights are not resolved and keep the 480 default.
        if ( size != null && !"%".equals( size.getUnits( ) ) )
            pixel = getPixelSize( size.getMeasure( ), size.getUnits( ) );
        return pixel;
    }
    
    public int getHeight( DesignElementHandle element )
    {
        DimensionValue height = null;
        if ( element != null )
            height = (DimensionValue) element.getProperty( "height" );
        if ( height != null )
        {
            String unit = height.getUnits( );
            // A percentage height logs a warning and falls through to 480.
            if ( !"%".equals( unit ) )
                return getPixelSize( height.getMeasure( ), unit );
            
            logger.log( Level.WARNING, " height unsupported unit type : " + unit ); //$NON-NLS-1$
        }
        return 480;
    }

    public int getWidth( IContent content )
    {
        DimensionType size = content.getWidth( );
        int pixel = 640;
        if ( size != null )
        {
            if ( "%".equals( size.getUnits( ) ) )
            {
                // Only percentages use the container chain; every other unit is converted
                // directly.
                return (int) ( getContainerWidth( content ) * size.getMeasure( ) / 100 );
            }
            pixel = getPixelSize( size.getMeasure( ), size.getUnits( ) );
        }
        return pixel;
    }
    
    public int getWidth( DesignElementHandle element )
    {
        DimensionValue width = null;
        if ( element != null )
            width = (DimensionValue) element.getProperty( "width" );
        if ( width != null )
        {
            String unit = width.getUnits( );
            if ( "%".equals( unit ) )
            {
                // The cast truncates after the division. For example, 33% of 816 is 269.28, which
                // is returned as 269.
                return (int) ( width.getMeasure( )
                        * getContainerWidth( element ) / 100 );
            }
            return getPixelSize( width.getMeasure( ), unit );
        }
        return 640;
    }

    private int getPixelSize( double value, String unitType )
    {
        // A null unit treats the value as pixels, truncated.
        if ( unitType == null )
            return (int) value;

        if ( unitType.equals( "cm" ) ) //$NON-NLS-1$
            return (int) ( value * INCH_PER_CM * DPI );

        if ( unitType.equals( "in" ) ) //$NON-NLS-1$
            return (int) ( value * DPI );

        if ( unitType.equals( "mm" ) ) //$NON-NLS-1$
            return (int) ( value * INCH_PER_CM * DPI / 10 );

        // There are 6 picas and 72 points per inch, so 1pc and 12pt each give 16 px.
        if ( unitType.equals( "pc" ) ) //$NON-NLS-1$
            return (int) ( value / 6 * DPI );

        if ( unitType.equals( "pt" ) ) //$NON-NLS-1$
            return (int) ( value / 72 * DPI );

        if ( unitType.equals( "px" ) ) //$NON-NLS-1$
            return (int) value;

        // Any other unit, such as em, logs a warning and yields 0.
        logger.log( Level.WARNING, " unsupported unit type : " + unitType ); //$NON-NLS-1$
        return 0;
    }
}
