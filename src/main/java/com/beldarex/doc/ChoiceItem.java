/*
 * Switch node: evaluation reads the resolved item value and returns the evaluated child whose name
 * matches it, or else the child with an empty name. That child takes over the switch's bounds. The
 * preview paints only the first drawable child, stretched to the switch's area.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Switch-Element: liefert das Kind, dessen Wert zum Wert des Items passt.
 */
public class ChoiceItem extends PropertyMap
{
	public String targetType;
	/**
	 * Ausdruck, dessen Wert das auszugebende Kind bestimmt.
	 */
	public String item;
        
        /**
         * Erzeugt eine Kopie mit den aktuellen Eigenschaften.
         */
        protected ContentNode createCopy(Document2 doc)
        {
          return new ChoiceItem( doc, toMap());
        }
        
	public ChoiceItem( Document2 doc, HashMap map )
	{
		super( doc, map );
	}

	protected void initDefaults()
	{
		super.initDefaults();
		type = "switch";
		item = "";
		layoutMode = "2";
                targetType = "rect";
	}

	public ChoiceItem( Document2 doc )
	{
		super(doc);
	}

	public void load( HashMap map )
	{
		super.load( map );
		targetType = StringUtil.getString( map, "tarType", targetType );
		item = StringUtil.getString( map, "item", item );
	}

	public HashMap toMap()
	{
		HashMap map = super.toMap();
		map.put( "tarType", targetType );
		map.put( "item", item );
		// Attributes are merged last, so an attribute named tarType or item overrides the fields
		// written just above.
		map.putAll( attributes );
		return map;
	}

	public Object clone()
	{
          return new ChoiceItem(document, toMap());
	}

	/**
	 * Sucht das Kind, dessen Wert zum aktuellen Wert des Items passt;
	 * sonst das Kind ohne Wert.
	 * @param session
	 * @return auszugebendes Content-Kind des ChoiceItems.
	 * @throws HgException
	 */
	public ContentNode evaluate( SqlSession session )
		throws HgException
	{
		Document2 parent = DocContext.getParentDocument( session );
		ContentNode iter = null;
		ContentNode lastElse = null;
		
                // The item value is read from a copy built for the parent document and set up by
                // setupBody.
                ContentNode tmp = createCopy(parent);
                setupBody(session, tmp);
		String ccVal = (String) tmp.getProperty( "item" );
		
		for( int i=0; i<children.size(); i++ )
		{
			iter = (ContentNode) children.get( i );
                        boolean numeric = HexUtil.isNumber( ccVal );
                        double num = 0;
                        if( numeric )
                            num = Double.parseDouble( ccVal );
			// A numeric match (when the value parses as a number) or a text match ends the scan
			// and beats any earlier empty-named child. Without a match the last empty-named child
			// wins, e.g. children a, '', b with value c yield the middle one.
			if( numeric && HexUtil.equalsNumber( num, iter.name ) 
                            ||  HexUtil.equalsText( ccVal, iter.name ))
			{
				lastElse = iter;
				break;
			}
			else if( iter.name.length() == 0 )
				lastElse = iter;
		}
                tmp.children.clear();
		if( lastElse != null )
			iter = lastElse;
		else
			iter = null;
                if( iter != null )
                {
                    iter = iter.evaluate(session);
                    // The chosen child takes the copy's bounds. Null is returned if nothing
                    // matched and no empty-named child exists.
                    if( iter instanceof PropertyMap )
                    {
                        ((PropertyMap) iter).left = ((PropertyMap) tmp).left;
                        ((PropertyMap) iter).top = ((PropertyMap) tmp).top;
                        ((PropertyMap) iter).width = ((PropertyMap) tmp).width;
                        ((PropertyMap) iter).height = ((PropertyMap) tmp).height;
                    }
                }
		return iter;
	}

	protected void paintEmpty( Graphics2D g ){}

	protected void paintChild( Graphics2D g )
	{
		// Paints only the first PropertyMap child, at the origin with the switch's size, then
		// restores that child's bounds.
		for( int i=0; i<children.size(); i++ )
		{
			if( !(children.get( i ) instanceof PropertyMap ))
				continue;
			PropertyMap comp = (PropertyMap) children.get( i );
			Rectangle ext = comp.getBounds();
			comp.left = 0;
			comp.top = 0;
			comp.width = width;
			comp.height = height;
			comp.paint( g );
			comp.setBounds( ext );
			break;
		}
	}

	/**
	 * Case labels: the names of the PropertyMap children, in order.
	 */
	protected List getNames()
	{
		List l = new ArrayList();
		for( int i=0; i<children.size(); i++ )
		{
			if( children.get(i) instanceof PropertyMap )
				l.add( ((PropertyMap)children.get(i)).name );
		}
		return l;
	}
	
}
