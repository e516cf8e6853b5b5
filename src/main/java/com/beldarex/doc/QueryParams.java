/*
 * Parses &-separated key=value pairs into a map, decoding both sides.
 */
package com.beldarex.doc;

import java.util.HashMap;
import java.util.Map;

public class QueryParams
{
  private Map params;
  
  public QueryParams( String query )
  {
    String[] spl = query.split( "&" );
    int ix;
    params = new HashMap();
    for( int i=0; i<spl.length; i++ )
    {
      ix = spl[i].indexOf( '=' );
      // Splits at the first '='. Pairs lacking a key or an '=' are skipped, and later duplicates
      // overwrite earlier ones.
      if( ix > 0 )
        params.put( com.hg.util.HexUtil.decodeText( spl[i].substring( 0, ix )), 
            com.hg.util.HexUtil.decodeText( spl[i].substring( ix+1 )));
    }
  }
}
