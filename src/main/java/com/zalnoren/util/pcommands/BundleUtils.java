package com.zalnoren.util.pcommands;

import java.util.ArrayList;
import java.util.Arrays;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;

public final class BundleUtils {
    private BundleUtils() {
    }

    /**
     * Returns the bundle name
     * @param b bundle
     * @return bundle name or location if no name is set
     */
    public static String getBundleName( Bundle b) {
        // Falls back to the location when there is no Bundle-Name header.
        String name =(String) b.getHeaders().get( "Bundle-Name");
        if( null == name)
            return b.getLocation();
        return name;
    }// end getBundleName

    /**
     * Returns the symbolic bundle name with version
     * @param b bundle
     * @return symbolic name with version
     */
    public static String getSymbolicBundleName( Bundle b) {
        String name = b.getSymbolicName();
        String vers =(String) b.getHeaders().get( "Bundle-Version");
        if( null == name){
            // Without a symbolic name only the version is returned, or "" if that is missing too.
            // A full result looks like "org.foo, 1.0.0".
            return ( null == vers) ? "" : vers;
        }else{
            return ( null == vers) ? name : name + ", " + vers;
        }
    }// end getSymbolicBundleName

    /**
     * Returns string representation of bundle [id, name]
     * @param b bundle
     * @return string representation
     */
    public static String toString( Bundle b) {
        // Fallback order is symbolic name, then Bundle-Name, then the short jar name from the
        // location, e.g. "#5 org.foo".
        String ret = b.getSymbolicName();
        if ( null == ret ||  ret.length() == 0)
            ret = (String) b.getHeaders().get( "Bundle-Name");
        if( null  == ret ||  ret.length() == 0) ret = getBundleJarName( b.getLocation());
        return "#" + b.getBundleId() + " " + ret;
    }// end toString

    /**
     * Returns the short name of the bundle jar. Removes address and extentsion
     * @param jarName jar path
     * @return short jar name
     */
    public static String getBundleJarName( String jarName) {
        // jarName must be non-empty, since charAt(length - 1) is read before anything else.
        int length = jarName.length();
        if( jarName.charAt( length - 1) == '/')
            jarName = jarName.substring( 0, --length);

        //replace windows separators by unix
        jarName = jarName.replace( '\\', '/');

        //find windows letter separator
        int iNameStart = 0, iNameEnd;
        // The name starts after the last ':', which drops a URL scheme and a drive letter.
        while(( iNameEnd = jarName.indexOf( ':', iNameStart)) != -1)
            iNameStart = iNameEnd + 1;

        //find address part end
        while( jarName.charAt( length - 1) == '/')
            length--;

        //find last address part separator
        iNameEnd = jarName.substring( 0, length).lastIndexOf( '/');
        // Example: for "file:/opt/b/foo.jar" the last ':' is at 4 and the last '/' at 11, so the
        // name starts at 12.
        if( iNameEnd >= 0)
            iNameStart = iNameEnd + 1;

        //compute jar end
        String jarNameL = jarName.toLowerCase();
        // Cut at the first ".jar", ".zip" or ".jxe" after the name start, matched
        // case-insensitively, so the example above gives "foo". Without any of these the name runs
        // to the end.
        iNameEnd = jarNameL.indexOf( ".jar", iNameStart);
        if( iNameEnd < 0)
            iNameEnd = jarNameL.indexOf( ".zip", iNameStart);
        if( iNameEnd < 0)
            iNameEnd = jarNameL.indexOf( ".jxe", iNameStart);
        if( iNameEnd < 0)
            iNameEnd = length;

        return jarName.substring( iNameStart, iNameEnd);
    }// end getBundleJarName

    /**
     * Returns true if has specified command
     * @param cis command infos
     * @param command command
     * @return true if has specified command
     */
    static boolean hasCommand( final CommandInfo[] cis, final String command) {
        // Null arrays and null entries are skipped. Names are compared exactly and
        // case-sensitively.
        for( int i = 0; cis != null && i < cis.length; i++)
            if( cis[i] != null) {
                String[] names = cis[i].getNames();
                for( int j = 0; names != null && j < names.length; j++)
                    if ( names[j] != null && names[j].equals( command))
                        return true;
            }// end for i
        return false;
    }// end hasCommand

//----------------------------------------------------------------------------------------------------------------------------------
//BundleUtils
//----------------------------------------------------------------------------------------------------------------------------------
    /**
     * Returns true if string matches pattern.
     * A * char in the pattern matches a string of any length.
     * @param what what to check
     * @param pattern match pattern to match
     * @return true/false
     */
    public static boolean matches( String what, String pattern) {
        // '*' matches any run of characters, including none. Every other character must match
        // literally and case-sensitively, e.g. "abc" matches "a*c".
        int iPattern = 0, iPatternLen = pattern.length();
        int iThis    = 0, iThisLen    = what.length();
        int patternChar, thisChar;

        for( ; iThis < iThisLen; ) {
            // Pattern exhausted while text remains: no match.
            if( iPattern >= iPatternLen)
                return false;

            patternChar = pattern.charAt( iPattern);
            thisChar    = what.charAt( iThis);

            switch( patternChar) {
                case  '*':
                    // A trailing '*' accepts whatever text is left.
                    if ( iPattern >=  (iPatternLen - 1))
                        return true;
                    for( int k = iThis; k < iThisLen; k++)
                        if ( matches( what.substring( k), pattern.substring( iPattern + 1)))
                            return true;
                    return false;

                default:
                    if( thisChar != patternChar)
                        return false;

                    iPattern++;
                    iThis++;
                    break;
            }// end switch
        }// end for iThis / iPattern

        // Text is consumed, so the rest of the pattern matches only if it is all '*'.
        if( iPattern < iPatternLen) {
            int i = iPattern;
            for(; i < iPatternLen; i++)
                if ( pattern.charAt( i) != '*')
                    break;
            return i == iPatternLen;
        }
        return true;
    }// end matches

    /**
     * Returns bundles which matches condition
     * @param what bundles to check
     * @param bc caller bundle context
     * @return bundles matches to exp
     */
    public static Bundle[] getBundles( String[] what, BundleContext bc){
        ArrayList<Bundle> list = null;
        for( int i = 0; what != null && i < what.length; i++)
            if ( what[i] != null){
                // Each expression is resolved through the context of the system bundle rather than bc
                // itself.
                Bundle[] bundles = getBundles( what[i], bc.getBundle( Constants.SYSTEM_BUNDLE_ID).getBundleContext());
                if( bundles != null){
                    if( null == list) list = new ArrayList<Bundle>();
                    list.addAll( Arrays.asList( bundles));
                }// end if
            }// end for i
        // Returns null, not an empty array, when nothing matched. Results are concatenated, so
        // duplicates are kept.
        return  ( null == list) ? null : list.toArray( new Bundle[ list.size()]);
    }// end getBundles

    /**
     * Returns bundles which matches condition, determined by exception
     * @param what bundles to check
     * @param bc caller bundle context
     * @return bundles matches to exp
     */
    public static Bundle[] getBundles( final String what, final BundleContext bc){
        // Forms are tried in order: numeric id, "from-to" range, LDAP filter if '(' is present,
        // then location or name pattern. A parse failure falls through to the next form. A valid
        // id with no bundle returns null without trying the others.
        try{ return tryGetBundleID( what, bc);}catch( Throwable t){}
        int iDash = what.indexOf( '-');
        // E.g. "3-7". A text like "-5" fails to parse its empty left side and is treated as a
        // pattern.
        if( -1 != iDash)
            try{ return tryGetBundleRange( what, bc, iDash);}catch( Throwable t){}
        Filter filter = null;
        try{
            // Invalid filter syntax leaves filter null, so the text is matched as a plain pattern.
            if( -1 != what.indexOf( '(')) filter = bc.createFilter( what);
        }catch( Throwable t){}
        return tryGetBundlePattern( what, bc, filter);
    }// end getBundles

    /**
     * Returns array bundles determined by pattern
     * @param what pattern to check bundles
     * @param bc caller bundle context
     * @return array of bundles
     */
    private static Bundle[] tryGetBundlePattern( final String what, final BundleContext bc, Filter filter){
        ArrayList<Bundle> list = null;
        Bundle[] bundles = bc.getBundles();
        for( int i = 0; bundles != null && i < bundles.length; i++){
            boolean matches = false;
            // A filter is matched against the manifest headers only.
            if( filter != null) matches = filter.match( bundles[i].getHeaders());
            else
                matches =bundles[i].getLocation().indexOf( what) != -1 ||
                         matches( bundles[i].getLocation(), what) ||
                        (bundles[i].getSymbolicName() != null && matches( bundles[i].getSymbolicName(), what));

            if ( matches){
                if( null == list) list = new ArrayList<Bundle>( bundles.length);
                list.add( bundles[i]);
            }// end if
        }// end for i
        return ( null == list) ? null : list.toArray( new Bundle[ list.size()]);
    }// end tryGetBundlePattern

    /**
     * Returns array bundles determined by range in pattern
     * @param what range to check bundles
     * @param bc caller bundle context
     * @return array of bundles
     */
    private static Bundle[] tryGetBundleRange( final String what, final BundleContext bc, final int iDash){
        long from = -1, to = -1;
        from = Long.parseLong( what.substring( 0, iDash).trim());
        to   = Long.parseLong( what.substring( iDash + 1).trim());
        // A reversed range gives null. Every id in the range is probed one by one.
        if( from > to) return null;

        ArrayList<Bundle> list = null;
        Bundle b;
        for( long i = from; i <= to; i++){
            b = bc.getBundle( i);
            if( null != b){
                if( null == list) list = new ArrayList<Bundle>();
                list.add( b);

            }// end if
        }// end for i
        return ( null == list) ? null : list.toArray( new Bundle[ list.size()]);
    }// end tryGetBundleRange

    /**
     * Returns array with bundle determined by bundle id
     * @param what bundle id to search
     * @param bc caller bundle context
     * @return array with single bundle
     */
    private static Bundle[] tryGetBundleID( final String what, final BundleContext bc){
        // Non-numeric text throws NumberFormatException, which the caller catches.
        long lID = Long.parseLong( what);
        Bundle b = bc.getBundle( lID);
        if( null == b) return null;
        return new Bundle[]{ b};
    }// end tryGetBundleID

}// end BundleUtils
