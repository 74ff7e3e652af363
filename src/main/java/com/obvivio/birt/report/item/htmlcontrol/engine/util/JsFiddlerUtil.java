/*
 * Builds three text outputs for an HTML control item, keyed CSS, JS and HTML. The JS output is a
 * script that configures and creates the client widget with its data and options. The HTML output
 * is a sized div holding the generated markup, and the CSS output is the item's stylesheet.
 * Callers pass the engine to the constructor, fill the other inputs through setters, then call
 * createJsFiddleOutput. When a rendered content is set, data comes from the supplied result sets.
 * Otherwise the design is cloned and run into a temporary report document, and its data is
 * extracted by bookmark, with dummy data as the fallback.
 */
package com.obvivio.birt.report.item.htmlcontrol.engine.util;

import com.obvivio.birt.report.item.htmlcontrol.model.HTMLControlHandle;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.extension.IBaseResultSet;
import org.eclipse.birt.report.engine.ir.DimensionType;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.core.Module;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class to create the JsFiddler output of a html control.
 */
public class JsFiddlerUtil
{
    /**
     * Shared logger; failures in dummy data generation and option building are logged as warnings
     * here instead of being thrown.
     */
    private static final Logger logger = Logger
        .getLogger( JsFiddlerUtil.class.getName( ) );

    /**
     * Keys of the map returned by createJsFiddleOutput; each key maps to the text of one output
     * kind.
     */
    public static final String CSS_OUTPUT = "CSS";

    public static final String JS_OUTPUT = "JS";

    public static final String HTML_OUTPUT = "HTML";

    /**
     * Opens and runs the design and reads back the temporary document; only the path without
     * content uses it.
     */
    private IReportEngine engine;

    private ExtendedItemHandle widget;

    /**
     * These four overrides (CSS, HTML and the two scripts) are copied onto the cloned design by
     * cloneDesign. The path with content never reads them.
     */
    private String cssText;

    private String htmlText;

    private String onInitialize;

    private String onCreate;

    /**
     * Run parameters for the temporary report run; runWidget replaces null with an empty map.
     */
    private Map<String, Object> params;

    /**
     * A non-null content selects the document path and also supplies the bookmark and size written
     * into the options.
     */
    private IContent content;

    /**
     * Read by DataUtil only on the path with content.
     */
    private IBaseResultSet[] resultsets;

    /**
     * When true, the generated div carries the attribute birt-print='true'.
     */
    private boolean isPrinting;

    /**
     * Escaped and written into the script's resource URL call.
     */
    private String serverUrl;

    /**
     * Optional; the resource folder call is emitted only when this is non-null.
     */
    private String resourceFolder;

    /**
     * Explicit pixel size for the div. A value of 0 means unset, so the widget's design width or
     * height is used instead.
     */
    private int width;
    private int height;
    
    public JsFiddlerUtil( IReportEngine engine )
    {
        this.engine = engine;
    }

    public void setWidget( ExtendedItemHandle widget )
    {
        this.widget = widget;
    }

    public void setWidgetCSS( String css )
    {
        this.cssText = css;
    }

    public void setWidgetHTML( String html )
    {
        this.htmlText = html;
    }

    public void setWidgetScript( String initialize, String callback )
    {
        this.onInitialize = initialize;
        this.onCreate = callback;
    }

    public void setParameters( Map<String, Object> params )
    {
        this.params = params;
    }

    public void setServerURL( String serverUrl )
    {
        this.serverUrl = serverUrl;
    }

    public void setContent( IContent content )
    {
        this.content = content;
    }

    public void setResultSets( IBaseResultSet[] resultsets )
    {
        this.resultsets = resultsets;
    }

    public void setPrinting( boolean print )
    {
        this.isPrinting = print;
    }

    public void setResourceFolder( String resourceFolder )
    {
        this.resourceFolder = resourceFolder;
    }
    
    public void setWidth(int width)
    {
        this.width = width;
    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }
    /**
     * Create the js fiddle output.
     * 
     * @return The key is the output file name suffix, the value is the content.
     * @throws BirtException
     */
    public Map<String, String> createJsFiddleOutput( ) throws BirtException
    {
        // A set content means the report is already rendered, so no temporary run is needed.
        if ( content != null )
        {
            return createJsFiddleOutputWithDocument( );
        }
        return createJsFiddleOutputWithoutDocument( );
    }

    /**
     * Create Js Fiddler when a content exists.
     * @throws BirtException
     */
    private Map<String, String> createJsFiddleOutputWithDocument( )
            throws BirtException
    {
        assert ( content != null );
        // Data is built straight from the result sets passed in, shaped by the item's own handle.
        // The content's bookmark becomes the element id.
        JSONObject data = new DataUtil( ).generateJsArrayDataSet( (HTMLControlHandle) widget.getReportItem( ),
                resultsets );
        return generateJsFiddler( content.getBookmark( ), widget, data );
    }

    /**
     * Create Js Fiddler when no content exists, i.e. in design UI.
     * 
     * @throws BirtException
     */
    private Map<String, String> createJsFiddleOutputWithoutDocument( )
            throws BirtException
    {
        assert ( content == null );
        // Works on a clone, so the name, bookmark and overrides set in cloneDesign never change
        // the caller's design.
        ExtendedItemHandle ctrlHandle = cloneDesign( );
        JSONObject data = null;
        try
        {
            data = exportWidgetData( ctrlHandle );
        }
        catch ( BirtException ex )
        {
            // Any BirtException from the run or the extraction falls back to dummy data built from
            // the same cloned handle.
            data = createDummyData(ctrlHandle);
        }
        return generateJsFiddler( ctrlHandle.getName( ), ctrlHandle, data );
    }

    private JSONObject createDummyData( ExtendedItemHandle ctrlHandle )
    {
        try
        {
            return new DataUtil()
            .generateDummyData( (HTMLControlHandle) ctrlHandle.getReportItem());
        }
        catch(Exception e)
        {
            // Failures are only logged. The null return then reaches generateJsFiddler, where
            // StringBuilder writes it into the script as data:null.
            logger.log( Level.WARNING, e.getLocalizedMessage( ), e );
        }
        return null;
            
    }

    /**
     * Export the widget data by running its report into a temp document.
     * 
     * @param ctrlHandle
     * @throws BirtException
     */
    private JSONObject exportWidgetData( ExtendedItemHandle ctrlHandle )
            throws BirtException
    {
        // cloneDesign set the clone's bookmark to the same value as its name, so the name finds
        // the item's instance in the run document.
        final String bookmark = ctrlHandle.getName( );
        final ReportDesignHandle design = (ReportDesignHandle) ctrlHandle
                .getModuleHandle( );
        // The module handle is the cloned design, so the run sees the embedData flag and the
        // overrides set on the clone.
        IReportRunnable runnable = engine.openReportDesign( design );
        String documentFile = createTempFile( engine );
        try
        {
            runWidget( engine, runnable, params, documentFile );
            return exportData( engine, documentFile, bookmark );
        }
        finally
        {
            // The finally block deletes the temporary document whether the run and extraction
            // succeed or throw.
            new File( documentFile ).delete( );
        }
    }

    /**
     * Generate the javascript output.
     * @param bookmark current item's bookmark.
     * @param widget the current html control.
     * @param data the data source.
     * @return a Map contains javascript, html and css output, the key is the suffix.
     * @throws BirtException 
     */
    private Map<String, String> generateJsFiddler( String bookmark,
            ExtendedItemHandle widget, JSONObject data ) throws BirtException
    {
        StringBuilder js = new StringBuilder( );
        HashMap<String, String> returns = new HashMap<String, String>();
        // These locals shadow the fields of the same name and are read from the widget itself. On
        // the path without content, cloneDesign has already copied the field values onto the
        // widget.
        String onInitialize = widget
                .getStringProperty( "clientOnInitialize" );
        String onCreate = widget
                .getStringProperty( "clientOnCreate" );
        if ( onInitialize != null )
        {
            // Each handler body is wrapped in a named function so it can be passed by name as an
            // extra argument to create.
            js.append( "function onInitialize( ) {\n" ).append( onInitialize )
                    .append( "\n};\n" );
        }
        if ( onCreate != null )
        {
            js.append( "function onCreate( ) {\n" ).append( onCreate )
                    .append( "\n};\n" );
        }
        js.append( "//auto generated by BIRT\n" );
        js.append( "actuate.spa.widget.setResourceURL ('" )
                .append( JavascriptUtil.escapeJavaScriptString( serverUrl ) )
                .append( "');\n" );
        if ( resourceFolder != null )
        {
            js.append( "actuate.spa.widget.setResourceFolder ('" )
                    .append( JavascriptUtil.escapeJavaScriptString( resourceFolder ) )
                    .append( "');\n" );
        }
        js.append( "actuate.spa.widget.setReportName ('" )
                .append( JavascriptUtil.escapeJavaScriptString( widget.getModule( )
                        .getFileName( ) ) ).append( "');\n" );
        js.append( "actuate.spa.widget.create({\n" );
        js.append( "id:'" ).append( bookmark ).append( "'," );
        // A null data object is appended as the literal null.
        js.append( "data:" ).append( data ).append( "," );
        // The brace after the options closes the argument object; the handler arguments follow it
        // on the next line.
        js.append( "birtOpts:" ).append( getBirtOption( widget, content ) )
                .append( "}\n" );
        // Argument positions are kept fixed. With only onCreate set, the call ends in
        // }\n,null,onCreate);. With only onInitialize set, it ends in ,onInitialize. With neither
        // set, nothing comes before the closing );.
        if ( onInitialize != null || onCreate != null )
        {
            js.append( onInitialize == null ? ",null" : ",onInitialize" );
            if ( onCreate != null )
                js.append( ",onCreate" );
        }
        js.append( ");" );

        returns.put( JS_OUTPUT,  js.toString( ) );

        // generate the html
        StringBuilder hb = new StringBuilder( );
        hb.append( "<div id='" ).append( bookmark ).append( "' style='" );
        // A setter width takes priority over the design width. For example, 300 gives
        // width:300px;, while a design display value such as 5in is copied as written. Height
        // follows the same rule below.
        if(width != 0)
        {
            hb.append( "width:" ).append( width ).append( "px;" );
        }
        else if (widget.getWidth().getDisplayValue() != null)
        {
            hb.append( "width:" ).append( widget.getWidth().getDisplayValue() ).append( ";" );
        }
        if(height != 0)
        {
            hb.append( "height:" ).append( height ).append( "px;" );
        }
        else if (widget.getHeight().getDisplayValue() != null)
        {
            hb.append( "height:" ).append( widget.getHeight().getDisplayValue() ).append( ";" );
        }
        hb.append( "' " );
        if ( isPrinting )
        {
            hb.append("birt-print='true'");
        }
        hb.append( ">\n" );
        // The html property is only checked for null; its own text is not appended. The markup
        // comes from DVJSGenerator, built from a new handle over the widget, the data and 96 as
        // its second argument.
        String html = widget
                .getStringProperty( "html" );
        if ( html != null )
        {
            html = new DVJSGenerator( new HTMLControlHandle( widget ), 96 ).setJsonData( data )
                    .generateHTML();
            hb.append( html );
        }
        hb.append( "\n</div>" );
        returns.put( HTML_OUTPUT, hb.toString( ) );

        // generate the css
        String css = widget.getStringProperty( "css" );
        // Stored as is; the value is null when the css property is unset.
        returns.put( CSS_OUTPUT, css );
        
        return returns;
    }

    /**
     * Create a temp report document file.
     * 
     * @param engine
     * @throws EngineException
     */
    private String createTempFile( IReportEngine engine )
            throws EngineException
    {
        try
        {
            // A null engine temp dir makes File.createTempFile fall back to the system default
            // temporary directory.
            String tmpDir = engine.getConfig( ).getTempDir( );
            File file = File.createTempFile( "rptdocument", ".rptdocument", //$NON-NLS-1$
                    tmpDir == null ? null : new File( tmpDir ) );
            return file.getAbsolutePath( );
        }
        catch ( IOException ex )
        {
            throw new EngineException( "failed to create document", ex ); //$NON-NLS-1$
        }
    }

    /**
     * Clone the report design.
     * 
     * @throws EngineException
     */
    private ExtendedItemHandle cloneDesign( ) throws EngineException
    {
        try
        {
            // Cloning the whole module and finding the element by the same ID gives a copy of the
            // widget that can be edited independently.
            Module module = (Module) widget.getModule( ).clone( );
            ExtendedItemHandle newWidget = (ExtendedItemHandle) module
                    .getElementByID( widget.getID( ) ).getHandle( module );

            // set the unique bookmark
            String name = createUniqueName( );
            newWidget.setName( name );
            // The bookmark is set to the name wrapped in double quotes, so it is a string literal
            // whose value equals the name. exportData later looks up the instance by the plain
            // name.
            newWidget.setBookmark( '"' + name + '"' );
            newWidget.setProperty( "embedData", true ); //$NON-NLS-1$
            // set the html & css & js, for web viewer
            if ( cssText != null )
            {
                newWidget.setProperty(
                        "css", cssText );
            }
            if ( htmlText != null )
            {
                newWidget.setProperty(
                        "html", htmlText );
            }
            if ( onCreate != null )
            {
                newWidget
                        .setProperty(
                                "clientOnCreate",
                                onCreate );
            }
            if ( onInitialize != null )
            {
                newWidget
                        .setProperty(
                                "clientOnInitialize",
                                onInitialize );
            }
            return newWidget;
        }
        catch ( Exception ex )
        {
            // Any failure in the clone, the lookup, a cast or a property set is wrapped as an
            // EngineException.
            throw new EngineException( "faild to clone widget design", ex ); //$NON-NLS-1$
        }
    }

    private String createUniqueName( )
    {
        // A name based on the current time in milliseconds; it becomes both the element name and
        // the bookmark of the clone.
        return "_bk_" + System.currentTimeMillis( ); //$NON-NLS-1$
    }

    /**
     * Export data from the generated document & the instance id.
     * 
     * @param engine
     * @param documentFile
     * @param bookmark
     * @throws BirtException
     */
    private JSONObject exportData( IReportEngine engine, String documentFile,
            String bookmark ) throws BirtException
    {
        // Nested finally blocks close the result, then the task, then the document, so each one is
        // closed even if a later step throws.
        IReportDocument document = engine.openReportDocument( documentFile );
        try
        {
            IDataExtractionTask task = engine.createDataExtractionTask( document );
            try
            {
                // Restricts extraction to the instance carrying the given bookmark.
                InstanceID iid = document.getBookmarkInstance( bookmark );
                task.setInstanceID( iid );
                IExtractionResults result = task.extract( );
                try
                {
                    return new DataUtil( ).generateJsArrayDataSet( result );
                }
                finally
                {
                    result.close( );
                }
            }
            finally
            {
                task.close( );
            }
        }
        finally
        {
            document.close( );
        }
    }
    
    /**
     * Export data from the generated document & the instance id.
     * 
     * @param engine
     * @param documentFile
     * @param bookmark
     * @throws BirtException
     */
    private String exportDataAsArray( IReportEngine engine, String documentFile, String bookmark )
            throws BirtException
    {
        IReportDocument document = engine.openReportDocument( documentFile );
        try
        {
            IDataExtractionTask task = engine.createDataExtractionTask( document );
            try
            {
                InstanceID iid = document.getBookmarkInstance( bookmark );
                task.setInstanceID( iid );
                IExtractionResults result = task.extract( );
                try
                {
                    return new DataUtil().generateJsArrayDataSet( result ).toString();
                }
                finally
                {
                    result.close( );
                }
            }
            finally
            {
                task.close( );
            }
        }
        finally
        {
            document.close( );
        }
    }

    /**
     * Call the engine to run the report.
     * 
     * @param engine
     * @param runnable
     * @param params
     * @param documentFile
     * @throws EngineException
     */
    private void runWidget( IReportEngine engine, IReportRunnable runnable,
            Map<String, Object> params, String documentFile )
            throws EngineException
    {
        IRunTask task = engine.createRunTask( runnable );
        try
        {
            // A null parameter map is replaced with an empty one before the run.
            task
                    .setParameterValues( params == null
                            ? new HashMap<String, Object>( ) : params );
            // Each run gets a fresh, empty application context.
            HashMap<String, Object> context = new HashMap<String, Object>( );
            task.setAppContext( context );
            task.run( documentFile );
        }
        finally
        {
            task.close( );
        }
    }
    
    private String getBirtOption( ExtendedItemHandle widget, IContent content )
    {
        try
        {
            JSONObject birtOpts = createBirtOption( widget, content );
            return birtOpts.toString( );
        }
        catch ( JSONException ex )
        {
            // A JSONException is logged and the script gets {} instead, so generation continues
            // without options.
            logger.log( Level.WARNING, ex.getLocalizedMessage( ), ex );
        }
        return "{}"; //$NON-NLS-1$
    }
    
    /**
     * The content may be null, as on the design-time path; then at most the theme key is set.
     */
    public static JSONObject createBirtOption( ExtendedItemHandle widget,
            IContent content ) throws JSONException
    {
        JSONObject birtOpts = new JSONObject( );
        String theme = getReportTheme( widget );
        if ( theme != null )
        {
            birtOpts.put( "theme", theme );
        }
        if ( content != null )
        {
            // Width and height are DimensionType strings; when the content has none, they are 640
            // and 480.
            birtOpts.put( "bookmark", content.getBookmark( ) );
            birtOpts.put( "width", getWidth( content ) );
            birtOpts.put( "height", getHeight( content ) );
        }
        return birtOpts;
    }
    
    private static String getReportTheme( ExtendedItemHandle widget )
    {
        // A module with no theme leads to no theme key in the options.
        String themeName = widget.getModule( ).getThemeName( );
        if ( themeName != null )
        {
            // Keep only the part of the theme name before the first dash.
            String[] parts = themeName.split( "-" ); //$NON-NLS-1$
            return parts[0];
        }
        return null;
    }
    
    private static String getHeight( IContent content )
    {
        DimensionType height = content.getHeight( );
        if ( height != null )
        {
            // TODO: we need to convert the height to pixels
            // if height has other units.
            return height.toString( );
        }
        // 4:3 aspect ratio, same as 640*480
        return "480";
    }

    /**
     * Same as getHeight, but returns 640 when the content has no width.
     */
    private static String getWidth( IContent content )
    {
        DimensionType width = content.getWidth( );
        if ( width != null )
        {
            // TODO: we need to convert the width to pixels
            // if width has other units.
            return width.toString( );
        }
        return "640";
    }
}
