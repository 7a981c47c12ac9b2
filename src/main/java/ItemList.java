/*
 * Keeps a list of menu Items, draws a scrolling window of them with soft-key labels and scroll
 * arrows, and turns keypad codes into selection moves, option cycling and screen changes. Content
 * is added through addItem or createItem, which splits text into wrapped info rows. layoutItems
 * must run before keys or drawing, to size the window and pick the first selection. handleKey
 * moves the selection through scroll, cycles option values, opens parent and submenu lists through
 * the static view, and hands any other chosen item to listener. Animated lists share one static
 * repaint thread, started and stopped from draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List class for menus.
 * This class oversees rendering of text menus as well as navigation by keypad.
 */
public final class ItemList implements Runnable {
  
	/**
	 * Static, so all lists share one repaint thread; run() loops while the field holds its own
	 * thread, so null or a newer thread stops it.
	 */
	public static Thread scrollThread;
	/**
	 * Receives chosen items that handleKey does not resolve into a screen change itself.
	 */
	public GameView listener;

  /**
   * One shared item; handleKey returns to parent when it is chosen and that list has a parent,
   * without telling the listener.
   */
  public final static Item backItem = new Item( 0, GameView.texts[ 15 ] );
  /**
   * Shared by all lists for repaint and setScreen; must be set before handleKey or the repaint
   * thread runs.
   */
  public static GameView view;
  public static Display display;
  /**
   * The list that backItem returns to; without one, backItem goes to the listener like any other
   * item.
   */
  public ItemList parent;


  // soft key items
  public Item leftItem, rightItem;
  /**
   * Recomputed by updateLabels after each layout or scroll and painted in the bottom corners by
   * draw.
   */
  private String leftLabel, rightLabel;

  /**
   * Passed to Item.paint; with originX at half the width this centres rows horizontally.
   */
  public int anchor = Graphics.HCENTER | Graphics.TOP;

  public final Font font;
  public int originX;
  /**
   * Pixels above the first row; also subtracted when layoutItems sizes the window.
   */
  public int topMargin;
  public final int width, height;
  public final Vector items;
  public Item selectedItem;
  public int selectedIndex;
  /**
   * firstVisible is the index of the top row shown; visibleCount is the number of rows that fit,
   * -1 until layoutItems computes it.
   */
  private int firstVisible, visibleCount;
  /**
   * While true, draw keeps the shared repaint thread running; a draw with false stops it.
   */
  public boolean animated;
  

  /**
   * List constructor.
   * @param width the list width.
   * @param height the list height.
   */
  public ItemList( int width, int height )
  {
    topMargin = 8;
    items = new Vector();
    selectedIndex = -1;
    visibleCount = -1;
    font = GMIDlet.listFont;
    this.width = width;
    this.height = height;
    originX = width / 2;
  }


  /**
   * Adds a new menu item.
   * @param item
   */
  public final void addItem( Item item )
  {
    items.addElement( item );
    // Records the owning list on the item.
    item.parent = this;
  }


  /**
   * Adds an entry; text entries are split into wrapped info lines.
   */
  public final Item createItem( int type, Object obj ) {
            // Type 2 text is split at newlines and each piece wrapped to the list width as type 1
            // rows: "ab\ncd" adds rows for "ab" and "cd". An empty string adds nothing, and null
            // is returned as no single item stands for the text.
            if ( type == 2 && ( obj != null ) ) {
                if ( obj instanceof String ) {
                    String s = (String)obj;
                int lineStart = 0;
                int lineEnd = s.indexOf( "\n" );

                if ( lineEnd < 0 ) {
                  lineEnd = s.length();
                }

                    while ( lineStart < lineEnd ) {
                      final String[] lines = wrapText( s.substring( lineStart, lineEnd ), width, font );

                      for ( int j = 0; j < lines.length; ++j ) {
                        items.addElement( new Item( 1, lines[ j ] ) );
                      }

                      lineStart = lineEnd + 1;
                      lineEnd = s.indexOf( "\n", lineStart );

                      if ( lineEnd < 0 ) {
                          lineEnd = s.length();
                      }
                    }
                } else {
                    // Any other non-null type 2 value is treated as a String[], each element added
                    // as its own text.
                    final int count = ( (String[]) obj ).length;

                    for ( int i = 0; i < count; ++i ) {
                        createItem( 2, ( (String[]) obj )[ i ] );
                    }
                }

                return null;
            }

    // Every other type becomes one item holding obj.
    Item item = new Item( type, obj );
    items.addElement( item );
    item.parent = this;

    return item;
  }


  /**
   * Computes the visible row count and the initial selection.
   */
  
  public final void layoutItems(){
	  
	  // Computed once; rows are font height plus one. Height 200, margin 8, soft-key font 16 and
	  // row 19 give 176 / 19 = 9 rows.
	  if (this.visibleCount < 0) {
		  	final int curY = this.font.getHeight()+ 1;
		  	this.visibleCount = (this.height  - this.topMargin - GMIDlet.softKeyFont.getHeight()) / curY;
	  }
	  
	  this.firstVisible = 0;
	  
	   // With no selection, the first selectable row in the first window is chosen, or the
	   // window's last row if none is; an empty list ends with -1 and selectedItem untouched.
	   if (this.selectedIndex < 0) {
           final int lastVisible = Math.min(this.visibleCount, this.items.size());
           while (++this.selectedIndex < lastVisible && !((Item) this.items.elementAt(this.selectedIndex)).isSelectable()) {
           }
           if (this.selectedIndex == lastVisible) {
               this.selectedIndex=lastVisible - 1;
           }
       } else {
           // An existing selection keeps its index, and the window moves down until it is on
           // screen.
           while (this.selectedIndex - this.firstVisible >= this.visibleCount) {
               ++this.firstVisible;
           }
       }

       if (this.selectedIndex>= 0) {
            this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
       }

       updateLabels();
  }


  /**
   * Moves the selection to the previous or next selectable entry.
   * @param up true to move towards the start of the list
   */
  
  private final void scroll(boolean up) {
      // Exclusive end of the current window.
      final int lastVisible = Math.min(this.firstVisible + this.visibleCount, this.items.size());
      int i;

      if (!up) {
		i = this.selectedIndex;
        while (( ++i < this.items.size() && !((Item) this.items.elementAt(i)).isSelectable()));

        // Takes the next selectable row if it lies before firstVisible + 2 * visibleCount, then
        // sets the window so that row is the bottom one, or the top of the list.
        if (i < this.items.size() && i - this.firstVisible - this.visibleCount < this.visibleCount) {
            this.selectedIndex= i;
            this.firstVisible= Math.max(0, this.selectedIndex- this.visibleCount+ 1);
        } else if (lastVisible < this.items.size()) {
            this.selectedIndex= lastVisible- 1;
            if (this.selectedIndex< this.items.size() - 1) {
                ++this.selectedIndex;
                ++this.firstVisible;
            }
        }
      } else {
		i = this.selectedIndex;
        while ( --i >= 0 && !((Item)this.items.elementAt(i)).isSelectable()) {
        }

        // Takes the previous selectable row if it lies within a window's length above the top; an
        // unselectable row just above it, such as a heading, is also shown.
        if (i >= 0 && this.firstVisible - i < this.visibleCount) {
            this.selectedIndex= i;
            this.firstVisible= Math.min( i, this.firstVisible );

            if (((Item) this.items.elementAt(this.selectedIndex)).isSelectable() && this.firstVisible> 0 && !((Item) this.items.elementAt(this.firstVisible- 1)).isSelectable()) {
                --this.firstVisible;
            }
        } else if (this.firstVisible != 0 || this.selectedIndex != 1 || ((Item) this.items.elementAt(0)).isSelectable() || !((Item) this.items.elementAt(1)).isSelectable()) {
            if (this.firstVisible> 0) {
                this.selectedIndex= this.firstVisible;

                if (this.selectedIndex> 0) {
                    --this.selectedIndex;
                    --this.firstVisible;
                }
            }
        }
      }

      this.selectedItem = (Item) this.items.elementAt(this.selectedIndex);
      
      updateLabels();
  }
  
  public final void updateLabels()
  {
	  leftLabel = null;
	  rightLabel = null;

	  // A type 0 selection replaces the left soft key label; String or Item values get
	  // texts[17], other values get texts[18].
	  if( selectedItem != null && selectedItem.type == 0 )
	  {
		  if( selectedItem.value instanceof String || selectedItem.value instanceof Item )
			  leftLabel = GameView.texts[ 17 ];
		  else
			  leftLabel = GameView.texts[ 18 ];
	  }

	  // Without an option-style selection, the left label comes from leftItem.
	  if( this.leftLabel == null )
		  this.leftLabel = labelOf( this.leftItem );

	  // The right label is only shown when something is selected.
	  if( this.rightLabel == null && selectedItem != null )
		  this.rightLabel = labelOf( this.rightItem );
  }
  
  /**
   * Returns the specified item's label.
   * @param item
   * @return
   */
  
  private static final String labelOf( Item item ) {
      if (item != null) {
          // Type 0 items label themselves with a String value; type 5 values are arrays whose
          // element 0 is the label and element 1 the list to open.
          if (item.type == 0) {
              if (item.value instanceof String) {
                  return (String)item.value;
              }
          } else if (item.type == 5) {
              return (String)((Object[])item.value)[0];
          }
      }

      return null;
  }
  
  /**
   * Handles keypad event.
   * @param key
   */
  
  public final void handleKey( int key ) {
            Item item = null;

            // -2 moves the selection down and -1 up.
            if ( key == -2 ) {
              scroll( false );
              view.repaint();
            } else if ( key == -1 ) {
              scroll( true );
              view.repaint();
        } else if ( this.selectedItem != null && this.selectedItem.type == 0 ) {
                // On a type 0 selection, these keys pick it; if its value is an array, -3 steps
                // its index back and the others step forward, wrapping: with 3 options, -3 from
                // index 0 gives 2.
                if ( ( key == -3 ) || ( key == -4 ) || ( key == -10 ) || ( key == -6 ) || ( key == -5 ) ) {
                    item = this.selectedItem;

                    if ( ( item != null ) && ( item.type == 0 ) ) {
                        if ( item.value instanceof Object[] ) {
                            if ( key == -3 ) {
                                --item.index;

                                if ( item.index < 0 ) {
                                    item.index = ( (Object[])item.value ).length - 1;
                                }
                            } else {
                                ++item.index;

                                if ( item.index == ( (Object[])item.value ).length ) {
                                    item.index = 0;
                                }
                            }
                        }
                    }
                }

				view.repaint();
            }

            // Soft keys fall back to leftItem (-6) and rightItem (-7) only when the selection did
            // not already claim the key.
            if ( ( item == null ) && ( key == -6 ) && ( this.leftItem != null ) ) {
                item = this.leftItem;
            }

            if ( ( item == null ) && ( key == -7 ) && ( this.rightItem != null ) ) {
                item = this.rightItem;
            }

            if ( item != null ) {
                // backItem opens the parent and type 5 opens the list in element 1 of its value;
                // both clear item so the listener is not called.
                if ( item == backItem && this.parent != null ) {
                  view.setScreen( this.parent );
                item = null;
                } else if ( item.type == 5 ) {
                  view.setScreen( (ItemList)( (Object[])item.value )[ 1 ] );
                  item = null;
                }
            }

            // Anything left, including a type 0 item whose option just changed, goes to the
            // listener.
            if ( ( this.listener != null ) && ( item != null ) ) {
                this.listener.handleAction( item, this );
            }
        }

        public final void draw( Graphics graphics ) {
        	
        	// The thread field is static, so the first animated list drawn starts it, and drawing
        	// any non-animated list clears the field and stops it.
        	if( this.animated ) {
        		if(ItemList.scrollThread == null) {
        			ItemList.scrollThread = new Thread(this);
        			ItemList.scrollThread.start();
        		}
        	} else
        	{
        		ItemList.scrollThread = null;
        	}
 
         if( this.leftLabel != null || this.rightLabel != null ) {
            	graphics.setFont( GMIDlet.softKeyFont );
            	graphics.setColor( 0xffffff );
            	final int border = 1;
    			// Negating the current x translation puts the left label at the screen edge, one
    			// pixel in.
    			final int x2 = -graphics.getTranslateX();
    			final int x1 = x2 + border;
    			final int y1 = height - border;

    			if( this.leftLabel != null ) {
    				graphics.drawString( this.leftLabel, x1, y1, Graphics.BOTTOM | Graphics.LEFT);
    			}
    			if( this.rightLabel != null) {
    				graphics.drawString(this.rightLabel, graphics.getTranslateX()+width - border, y1, Graphics.BOTTOM | Graphics.RIGHT);
    			}

    		}
        	
            final int cx = this.width >> 1;
            final boolean canDown = canScrollDown();
            final boolean canUp = canScrollUp();

            if( canDown || canUp ) {
            	// Arrows come from sprite 6: with both shown, down sits left of centre and up
            	// right of it; a single arrow is centred.
            	int arrowWidth = GMIDlet.getSpriteWidth(6);
            	final int arrowY = height - (GMIDlet.softKeyFont.getHeight()>>1) - (GMIDlet.getSpriteHeight(6) / 6) - 1;

            	if( canDown ) {
            		GMIDlet.drawSpriteTile(6, cx + (canScrollUp()?-arrowWidth:-(arrowWidth>>1)), arrowY, 1, 3, 0, 1);
            	}
            	if( canUp ) {
            		GMIDlet.drawSpriteTile(6, cx + (canScrollDown()?0:-(arrowWidth>>1)), arrowY, 1, 3, 0, 0);
            	}
        }
            

            graphics.setFont( font );
            // Rows are painted relative to the list origin and top margin.
            graphics.translate( originX, topMargin );
            boolean exit = false;
            int i = firstVisible; 
            int itemsRendered = visibleCount;
            
            while( i < items.size() && !exit ) {
                final Item item = (Item)items.elementAt( i );
                // A non-negative item colour wins; otherwise text rows get a grey, the selected
                // row white and other rows a fixed highlight colour.
                final int color = item.color < 0 ? ( item.type == 1 ? 0xD3D3D3 : ( i == selectedIndex ? 0xFFFFFF : 0xFFD201 ) ) : item.color;
                
                graphics.setColor( color );
                item.paint( graphics, anchor );
                
                // Stops after a window's worth of rows, counting from firstVisible.
                if (--itemsRendered==0) {
                	exit = true;
                }
                
                ++i;
            }
        }

	public static final String[] wrapText( final String value, int maxWidth, Font font ) {
		// Text that already fits is returned as one line.
		if ( font.stringWidth( value ) > maxWidth ) {
			Vector lines = new Vector();
			int substrStart = 0;
			int substrEnd = 1;
			int oldSubstrEnd = 1;
  
			// substrEnd steps from one space to the next; oldSubstrEnd keeps the previous step so
			// a line can be cut back there.
			while ( substrStart < substrEnd ) {
				if ( font.substringWidth( value, substrStart, substrEnd - substrStart ) >= maxWidth ) {
					// Once the run reaches maxWidth, the end is pulled back until the text is
					// narrower than maxWidth, so every line except the last is strictly narrower
					// than maxWidth.
					while ( font.substringWidth( value, substrStart, oldSubstrEnd - substrStart ) >= maxWidth ) {
						--oldSubstrEnd; 
					}

          // Lines keep their trailing space. Example: "aaa bbb ccc" with one pixel per character
          // and maxWidth 6 gives "aaa ", "bbb ", "ccc". A word cut to fit keeps only what fits,
          // but at least one character.
          int cutEnd = oldSubstrEnd + 1;
          if ( oldSubstrEnd > substrStart && value.charAt( oldSubstrEnd ) != ' ' ) {
            cutEnd = oldSubstrEnd;
          }
          lines.addElement( value.substring( substrStart, cutEnd ) );        

          substrStart = cutEnd;
				} else if ( substrEnd == value.length() ) {
						lines.addElement( value.substring( substrStart, substrEnd ) );
					break;
				}
      
        oldSubstrEnd = substrEnd;
				// The next break is the first space after substrEnd, or the end of the text if
				// none.
				substrEnd = value.indexOf( ' ', substrEnd + 1 );

				if ( substrEnd == -1 ) {
				substrEnd = value.length();
        }
			}
  
			final String[] wrappedLines = new String[ lines.size() ];
			lines.copyInto( wrappedLines );
  
			return wrappedLines;
		}

		return new String[]{ value };
	}

    /**
     * Returns true, if list can scroll up.
     * @return
     */
    
    public final boolean canScrollUp() {
  	  if( firstVisible > 0 ) {
  		  return true;
  	  }
  	  return false;
    } 


    /**
     * Returns true, if list can scroll down.
     * @return
     */
    
    public final boolean canScrollDown() {
  	  // True while rows remain below the window.
  	  if( (firstVisible+visibleCount) < items.size() ) {
  		  return true;
  	  }
  	  return false;
    }
    
    /**
     * Repaints the display periodically while the scroll thread is set.
     */
    
    public final void run() {
        // Runs while it is still the thread in the shared field; clearing the field or starting a
        // new thread ends it.
        while ( ItemList.scrollThread == Thread.currentThread() ) {
            try {
                // About 150 ms between repaints; an interrupt only cuts the wait short.
                Thread.sleep(150L);
            } catch( InterruptedException e ) {
            }

          // Checked again after the wait, so a thread stopped during the sleep does not repaint
          // once more.
          if ( ItemList.scrollThread != Thread.currentThread() ) {
        		  return;
          }

          ItemList.view.repaint();
        }
    }
}
