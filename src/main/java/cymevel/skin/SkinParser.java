/*
 * Reads a skin description in XML from a stream with the kXML pull parser and writes each
 * recognized setting straight into the shared GraphicsController. These settings are images loaded
 * relative to currentDir, hex colors, font flags and sizes, rectangle geometry, and animation
 * frame ranges and rates. parseSkin records the directory and starts a SkinParserThread on that
 * directory's skindetail.xml. parse walks the root skin element and its children, dispatching on
 * tag name, descending into rectangle and animation groups, and checking that each element closes
 * where expected. A malformed value throws an Exception with a readable message and ends the pass;
 * a completed pass notifies the registered SkinParserListener objects.
 */
package cymevel.skin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import cymevel.LogScreen;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One instance can parse more than once; each pass overwrites only the controller fields that the
 * document names, and leaves the rest as they were.
 */
public class SkinParser {


      boolean timeValid = false;
      boolean stopParsing = false;
      /**
       * Directory prefix for every image path: the element text is joined to it with "/" before
       * Image.createImage is called, so it must be set before parse runs, as parseSkin does.
       */
      public String currentDir;
      /**
       * Target of every parsed value. parse writes its fields and the elements of its rectangle
       * arrays in place rather than building a new object, so anything absent from the document
       * keeps its earlier value.
       */
      GraphicsController graphicsController;
  
  /**
   * Listeners kept in the order they were added; Vector allows duplicates, so a listener added
   * twice is notified twice.
   */
  Vector listeners  = new Vector();
    /**
     * Appends without checking for an existing entry.
     */
    public void addListener(SkinParserListener cl) {
      listeners.addElement(cl);
  }

  /**
   * Vector.removeElement drops only the first matching entry, so a listener added twice stays
   * registered once after one call.
   */
  public void removeListener(SkinParserListener cl) {
      listeners.removeElement(cl);
  }
  /**
   * Reached only at the very end of a pass that threw nothing; calls skinParserDone on each
   * non-null listener in registration order.
   */
  private void fireparserDone() {
      Enumeration elements = listeners.elements();
      while (elements.hasMoreElements()) {
          SkinParserListener cl = (SkinParserListener)elements.nextElement();
          if (cl != null) {
              cl.skinParserDone();
          }
      }
  }
  

  /**
   * parse itself never calls this; it throws instead, so the code that runs parse has to pass the
   * failure here for listeners to hear of it. Each non-null listener gets the same exception
   * object.
   */
  final void fireSkinParserException(Exception ioe) {
      Enumeration elements = listeners.elements();
      while (elements.hasMoreElements()) {
          SkinParserListener cl = (SkinParserListener)elements.nextElement();

          if (cl != null) {
              cl.skinParserException(ioe);
          }
      }
  }
  
 	/**
 	 * Static, so it counts parse calls across all SkinParser objects; parse bumps it once the
 	 * input is attached.
 	 */
 	static int instance = 0;
    /**
     * Event loop over the whole document: each child of the root is matched by name and handled by
     * one branch, which must leave the parser on that child's end tag. Every failure surfaces as a
     * thrown Exception, and nothing already written to the controller is rolled back. Listeners
     * are told of success only after the last tag.
     */
    public void parse(InputStream in)
    throws Exception {
           KXmlParser parser;
            Reader reader;
           
           parser = new KXmlParser();
           // An InputStreamReader built without a charset decodes with the platform's default
           // encoding.
           reader = new InputStreamReader(in);
           
           // A failure to attach the reader is rethrown as an IOException carrying the parser's
           // own message.
           try{
               parser.setInput(reader);
               
           }
           catch(Exception ex){
               throw new IOException("Inputstream of skin Parser fails: \n"+ex.getMessage());
           }


           instance++;

           // next() moves to the first event; require then throws unless that event is the start
           // tag of the skin root element.
           while (parser.next() != XmlPullParser.END_DOCUMENT){
               parser.require(XmlPullParser.START_TAG, null, SKIN_HEADER);
                 
               // Walks the direct children of skin. nextTag skips whitespace and returns END_TAG
               // once the closing skin tag is reached, which ends this loop.
               currentTag:
               while (parser.nextTag() != parser.END_TAG) {
                   // A child must be an element; stray text between children makes require throw.
                   parser.require(XmlPullParser.START_TAG, null, null);
                   String name = parser.getName();
                   //here there can be another sub TAG OR illegal TAG or enclosing tag
                   
                   
                       if(name.equals(BACK_IMAGE)){
                           try{
                                // Logging is switched on around the background image load.
                                LogScreen.enableLog = true;
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, which the check after the dispatch relies on. Example:
                                // currentDir "skins/a" and text "back.png" give
                                // "skins/a/back.png".
                                String imageText = currentDir+"/"+parser.nextText();
                                System.out.println(imageText);
                               graphicsController.backGroundImage = Image.createImage(imageText);
                                LogScreen.enableLog = true;
                            }
                            catch(Exception ex){
                                // Any load failure is rewrapped so the message says which image
                                // could not be read.
                                throw new Exception("Could not load background Image!: "+ex.getMessage());
                            }

                        }
                       else if(name.equals(ACTIVE_IMAGE)){
                        try{
                            // Same path rule as the background image: currentDir, "/", then the
                            // element text.
                            graphicsController.activateImage = Image.createImage(currentDir+"/"+parser.nextText());
                        }
                        catch(Exception ex){
                            throw new Exception("Could not load activate Image!: "+ex.getMessage());
                        }

                     }
                    else if(name.equals(MAIN_SCREEN_IMAGE)){
                     try{
                         // Same path rule; a failed load stops the whole parse.
                         graphicsController.mainScreenImage = Image.createImage(currentDir+"/"+parser.nextText());
                     }
                     catch(Exception ex){
                         throw new Exception("Could not load main Screen Image!: "+ex.getMessage());
                     }

                  }
                  
                  else if(name.equals(TEXT_TACH)){
                     try{
                            // Read as base 16 with no prefix: "FFFFFF" gives 16777215, while
                            // "#FFFFFF" or "0xFFFFFF" fails to parse and raises the error below.
                            graphicsController.tachTextColor = Integer.parseInt(parser.nextText(), 16);
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data: RGB Color for tach text [e.g FFFFFF] should be in "+name);
                     }
                  }  
                  
                  else if(name.equals(MAX_TEXT_LENGTH)){
                     try{
                            // Negative values are clamped rather than rejected: "-5" stores 0.
                            // Text that is not a decimal integer throws.
                            graphicsController.maxTextLength = Integer.parseInt(parser.nextText());
                            if(graphicsController.maxTextLength < 0)graphicsController.maxTextLength = 0;
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data for max text length, should be a Number (positive number)");
                     }
                  }   
                  else if(name.equals(TACH_TEXT_SIZE)){
                     try{
                            // The accepted range is 1 to 3. A value outside it, such as 0 or 4, is
                            // replaced by 1 with a warning, while non-numeric text throws.
                            graphicsController.tachTextSize = Integer.parseInt(parser.nextText());
                            if((graphicsController.tachTextSize < 1) || (graphicsController.tachTextSize >3)){
                                graphicsController.tachTextSize = 1;
                                LogScreen.log(LogScreen.TYPE_WARNING," TachTextSize has to be a number between 1 and 3");
                             }
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data for max text length, should be a Number (positive number)");
                     }
                  }                    
                  
                  else if(name.equals(RECIPE_TEXT_SIZE)){
                     try{
                            // Same 1 to 3 rule as the tach text size: an out-of-range value
                            // becomes 1 and is logged as a warning.
                            graphicsController.recipeTextSize = Integer.parseInt(parser.nextText());
                            if((graphicsController.recipeTextSize < 1) || (graphicsController.recipeTextSize >3)){
                                graphicsController.recipeTextSize = 1;
                                LogScreen.log(LogScreen.TYPE_WARNING, "recipeTextSize has to be a number between 1 and 3");
                            }
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data for max text length, should be a Number (positive number)");
                     }
                  } 
                     
                     else if(name.equals(BOLD_TACH_TEXT)){
                     try{
                            // Matching is case-insensitive: "true", "True" and "TRUE" all give
                            // true, and any other text, including "yes" or an empty element, gives
                            // false.
                            String value = parser.nextText().toUpperCase();
                            if(value.equals("TRUE"))
                                graphicsController.boldTachText = true;
                            else graphicsController.boldTachText = false;
                            
                     }
                     catch(Exception ex){
                         throw new Exception("Found invalid data in <"+name+">. Valid data is [true] or [false]" );
                     }
                  }

                     
                    else if(name.equals(ITALIC_TACH_TEXT)){
                     try{
                            // Same rule as boldTachText: only the text "true" in any letter case
                            // sets the flag.
                            String value = parser.nextText().toUpperCase();
                            if(value.equals("TRUE"))
                                graphicsController.italicTachText = true;
                            else graphicsController.italicTachText = false;
                            
                     }
                     catch(Exception ex){
                         throw new Exception("Found invalid data in <"+name+">. Valid data is [true] or [false]" );
                     }
                  } 
                     
                     else if(name.equals(BOLD_RECIPE_TEXT)){
                     try{
                            // Same case-insensitive "true" test; anything else clears the flag.
                            String value = parser.nextText().toUpperCase();
                            if(value.equals("TRUE"))
                                graphicsController.boldRecipeText = true;
                            else graphicsController.boldRecipeText = false;
                            
                     }
                     catch(Exception ex){
                         throw new Exception("Found invalid data in <"+name+">. Valid data is [true] or [false]" );
                     }
                  }  
                     
                   else if(name.equals(ITALIC_RECIPE_TEXT)){
                     try{
                            // Same case-insensitive "true" test as the other font flags.
                            String value = parser.nextText().toUpperCase();
                            if(value.equals("TRUE"))
                                graphicsController.italicRecipeText = true;
                            else graphicsController.italicRecipeText = false;
                            
                     }
                     catch(Exception ex){
                         throw new Exception("Found invalid data in <"+name+">. Valid data is [true] or [false]" );
                     }
                  }  
                  
                  
                  
                  else if(name.equals(START_RECIPE_COLOR)){
                     try{
                            // Hex without a prefix, as for textTach: "FF00FA" gives 16711930.
                            graphicsController.startRecipeColor = Integer.parseInt(parser.nextText(), 16);
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data: RGB Color for START recipe color [e.g FF00FA] should be in "+name);
                     }
                  } 
                  
                   else if(name.equals(END_RECIPE_COLOR)){
                     try{
                            // Hex without a prefix; paired with the start recipe color above.
                            graphicsController.endRecipeColor = Integer.parseInt(parser.nextText(), 16);
                     }
                     catch(Exception ex){
                         throw new Exception("Found Invalid data: RGB Color for END recipe color [e.g BF04FE] should be in "+name);
                     }
                  } 
                  
                  else if(name.equals(TACH_RECT)){                   
                    
                    // Reads the children of the tach rectangle until its end tag. Children may
                    // come in any order or repeat, a repeat overwrites the earlier value, and an
                    // omitted child leaves that field unchanged.
                    tachRectangleTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String tachTag = parser.getName();      
                        if(tachTag.equals(X)){
                            try{
                                // The parse error's own message is logged before being replaced by
                                // the tag-specific one.
                                graphicsController.tachRect.x = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
                                throw new Exception("should be a number enclosed in TachRectangle's "+tachTag+" tag");
                            }
                        }
                        
                        else if(tachTag.equals(Y)){
                            try{
                                graphicsController.tachRect.y = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in TachRectangle's "+tachTag+" tag");
                            }
                        }
                        else if(tachTag.equals(LENGTH)){
                            try{
                                // The length field is filled from the element named by LENGTH,
                                // which is "w", and width below from WIDTH, which is "h".
                                graphicsController.tachRect.length = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in TachRectangle's "+tachTag+" tag");
                            }
                        }
                        
                        else if(tachTag.equals(WIDTH)){
                            try{
                                graphicsController.tachRect.width = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in TachRectangle's "+tachTag+" tag");
                            }
                        }
                        
                        else  foundInvalidTag(parser);
                        
                        // Confirms that the child just handled is closed by its own end tag. Both
                        // a value branch and foundInvalidTag leave the parser on that end tag.
                        parser.require(XmlPullParser.END_TAG,null, tachTag);
                    }
                  }
                
                  else if(name.equals(OUTPUT_RECT)){
                      //THEN SHOULD CONTAIN ID FIELD
                      int id = 0;
                      // Starts as "" so the messages below can tell an absent attribute (null)
                      // from an empty one; both are reported as blank.
                      String idValue = "";
                      try{
                      // getAttributeValue returns null when the element has no id attribute.
                      idValue = parser.getAttributeValue(null, ID_ATTRIBUTE);
                      id = Integer.parseInt(idValue);
                      // Output ids are one-based, from 1 to outputRectangles.length. An id of 0 or
                      // above the array length is thrown here and caught by the general handler
                      // below, which adds the line and column.
                      if((id <=0) || (id > graphicsController.outputRectangles.length)  )
                            throw new Exception("The id of the output Rectangle has to be a value 1-8");
                      }
                      catch(NumberFormatException ex){
                                // Raised for text that is not a decimal integer, such as id="two".
                                throw new Exception("Invalid Number in Output Rectangle id field, skin has id="+((idValue == null || idValue.equals("")) ? "blank" : idValue));
                          
                      }
                      catch(NullPointerException ex){
                                LogScreen.log(LogScreen.TYPE_ERROR,"The output Rectangle field is empty");
                                throw new Exception("Invalid Number in Output Rectangle id field, you have "+((idValue == null || idValue.equals("")) ? "blank" : idValue));    
                          
                        }
                        catch(Exception ex){
                                // Covers the range failure thrown above and anything else not
                                // caught earlier; the parser's current line and column point the
                                // skin author to the element.
                                throw new Exception("Ouput Rectangle problem in skin, at Line:"+parser.getLineNumber()+ " Column:"+parser.getColumnNumber()+ " "+ex.getMessage());    
                          
                        }
                      
                      // Converts to an array index. Example: id="3" stores 3 in
                      // outputRectangles[2].id, then id becomes 2 so the child loop below fills
                      // the same slot.
                      graphicsController.outputRectangles[id-1].id = id;
                      id--;
                      
                    // Same child grammar as the tach rectangle (x, y, w, h), written into the
                    // selected output rectangle.
                    outputRectangleTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String outputTag = parser.getName();      
                        if(outputTag.equals(X)){
                            try{
                                graphicsController.outputRectangles[id].x = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in OutputRectangle id="+id+" "+outputTag+" tag");
                            }
                        }
                        
                        else if(outputTag.equals(Y)){
                            try{
                                graphicsController.outputRectangles[id].y = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in OutputRectangle id="+id+" "+outputTag+" tag");
                            }
                        }
                        else if(outputTag.equals(LENGTH)){
                            try{
                                graphicsController.outputRectangles[id].length = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in OutputRectangle id="+id+" "+outputTag+" tag");
                            }
                            
                        }
                        
                        else if(outputTag.equals(WIDTH)){
                            try{
                                graphicsController.outputRectangles[id].width = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in OutputRectangle id="+id+" "+outputTag+" tag");
                            }
                        }
                        
                        else  foundInvalidTag(parser);
                        
                        parser.require(XmlPullParser.END_TAG,null, outputTag);
                    }
                                       
                    
                    // Checked only after the rectangle's end tag; the failure message converts the
                    // index back to the document's one-based id with id+1.
                    try{verifyRectangle(graphicsController.outputRectangles[id]);}
                    catch(Exception ex){
                            throw new Exception("BAD BUTTON RECTANGLE for id="+(id+1)+" :" +ex.getMessage());
                    }
                  }
                     else if(name.equals(PRESS_RECT)){
                      //THEN SHOULD CONTAIN ID FIELD
                      int id = 0;
                      // Same "" start value as for outputRect, so a missing attribute can still be
                      // reported as blank.
                      String idValue = "";
                      try{
                      idValue = parser.getAttributeValue(null, ID_ATTRIBUTE);
                      id = Integer.parseInt(idValue);
                      // Press ids are zero-based, from 0 to pressRectangles.length minus 1, so
                      // id="0" is valid here although it is rejected for outputRect.
                      if((id < 0) || (id >= graphicsController.pressRectangles.length)  )
                            throw new Exception("The id of the Press Rectangle has to be a value 0-14");
                      }
                      catch(NumberFormatException ex){
                                throw new Exception("Invalid Number in Press Rectangle id field, skin has id="+((idValue == null || idValue.equals("")) ? "blank" : idValue));
                    }
                    catch(NullPointerException ex){
                        LogScreen.log(LogScreen.TYPE_ERROR,"The Press Rectangle field is empty");
                        throw new Exception("Invalid Number in Press Rectangle id field, you have "+((idValue == null || idValue.equals("")) ? "blank" : idValue));    
                        
                    }
                    catch(Exception ex){
                            throw new Exception("Press Rectangle problem in skin, at Line:"+parser.getLineNumber()+ " Column:"+parser.getColumnNumber()+ " "+ex.getMessage());
                        
                    }
                    
                    // The document id is used directly as the index and stored unchanged; there is
                    // no decrement, unlike outputRect.
                    graphicsController.pressRectangles[id].id = id; 
                    
                    // Same x, y, w, h children as the other rectangles, written into
                    // pressRectangles at the given id.
                    pressRectangleTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String outputTag = parser.getName();      
                        if(outputTag.equals(X)){
                            try{
                                graphicsController.pressRectangles[id].x = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                // The underlying parse message is logged at debug level before the
                                // tag-specific exception replaces it.
                                LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());
                                throw new Exception("should be a number enclosed in pressRectangles id="+id+" "+outputTag+" tag");
                            }
                        }
                        else if(outputTag.equals(Y)){
                            try{
                                graphicsController.pressRectangles[id].y = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in pressRectangles id="+id+" "+outputTag+" tag");
                            }
                        }
                        else if(outputTag.equals(LENGTH)){
                            try{
                                graphicsController.pressRectangles[id].length = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in pressRectangles id="+id+" "+outputTag+" tag");
                            }
                            
                        }
                        else if(outputTag.equals(WIDTH)){
                            try{
                                graphicsController.pressRectangles[id].width = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in pressRectangle id="+id+" "+outputTag+" tag");
                            }
                        }
                        
                        else  foundInvalidTag(parser);
                        
                        parser.require(XmlPullParser.END_TAG,null, outputTag);
                    }
                    
                    
                    // Any exception from verifyRectangle is reported with the zero-based id as
                    // written in the document.
                    try{verifyRectangle(graphicsController.pressRectangles[id]);}
                    catch(Exception ex){
                        throw new Exception("BAD PRESS RECTANGLE for id="+(id)+" :" +ex.getMessage());
                    }
                }
                
                
                  else if(name.equals(BUTTON_RECT)){
                      //THEN SHOULD CONTAIN ID FIELD
                      int id = 0;
                      
                      // Same "" start value as for the other rectangle ids.
                      String idValue = "";
                      try{
                      idValue = parser.getAttributeValue(null, ID_ATTRIBUTE);
                      id = Integer.parseInt(idValue);
                      // Button ids follow the zero-based press rule: 0 up to
                      // buttonRectangles.length minus 1.
                      if((id < 0) || (id >= graphicsController.buttonRectangles.length)  )
                            throw new Exception("The id of the button Rectangle has to be a value 0-14");
                      }
                      catch(NumberFormatException ex){
                                throw new Exception("Invalid Number in Button Rectangle id field, skin has id="+((idValue == null || idValue.equals("")) ? "blank" : idValue));
                    }
                    catch(NullPointerException ex){
                        LogScreen.log(LogScreen.TYPE_ERROR,"The Button Rectangle field is empty");
                        throw new Exception("Invalid Number in Button Rectangle id field, you have "+((idValue == null || idValue.equals("")) ? "blank" : idValue));    
                        
                    }
                    catch(Exception ex){
                            throw new Exception("Button Rectangle problem in skin, at Line:"+parser.getLineNumber()+ " Column:"+parser.getColumnNumber()+ " "+ex.getMessage());
                        
                    }
                    
                    // Stored as given, with no conversion, since the ids are already zero-based.
                    graphicsController.buttonRectangles[id].id = id; 
                    
                    // Same x, y, w, h children, written into buttonRectangles at the given id.
                    buttonRectangleTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String buttonTag = parser.getName();      
                        if(buttonTag.equals(X)){
                            try{
                                graphicsController.buttonRectangles[id].x = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in ButtonRectangle id="+id+" "+buttonTag+" tag");
                            }
                        }
                        else if(buttonTag.equals(Y)){
                            try{
                                graphicsController.buttonRectangles[id].y = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in ButtonRectangle id="+id+" "+buttonTag+" tag");
                            }
                        }
                        else if(buttonTag.equals(LENGTH)){
                            try{
                                graphicsController.buttonRectangles[id].length = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in ButtonRectangle id="+id+" "+buttonTag+" tag");
                            }
                            
                        }
                        
                        else if(buttonTag.equals(WIDTH)){
                            try{
                                graphicsController.buttonRectangles[id].width = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in ButtonRectangle id="+id+" "+buttonTag+" tag");
                            }
                        }
                        
                        else  foundInvalidTag(parser);
                        
                        parser.require(XmlPullParser.END_TAG,null, buttonTag);
                    }
                    
                    
                    // Validation runs once all of this rectangle's children are read; the message
                    // carries the zero-based id.
                    try{verifyRectangle(graphicsController.buttonRectangles[id]);}
                    catch(Exception ex){
                        throw new Exception("BAD BUTTON RECTANGLE for id="+(id)+" :" +ex.getMessage());
                    }
                }
                
                  else if(name.equals(STATUS_ANIMATE)){
                    // Reads the status animation group. In this group x and y set the sprite
                    // position rather than a rectangle, and the group closes with a frame range
                    // check.
                    statusTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String statusTag = parser.getName();      
                        if(statusTag.equals(NO_OF_IMAGES)){
                            try{
                                // This count is the upper bound that doAnimationCheck uses for
                                // every good, poor and none span.
                                graphicsController.noOfImages = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in "+statusTag);
                            }
                        }
                        else  if(statusTag.equals(STATUS_IMAGE)){
                             try{
                                // The file name is taken as it stands, with currentDir and "/"
                                // placed before it.
                                String filename = parser.nextText();

                                graphicsController.statusImage = Image.createImage(currentDir+"/"+filename);
                            }
                            catch(Exception ex){
                                throw new Exception("Could not load status Image!: "+ex.getMessage());
                            }
                          }
                       
                    else  if(statusTag.equals(GOOD_START)){
                         try{
                             // Start and end frames are stored without their own range checks;
                             // only their differences are checked, after the group ends.
                             graphicsController.goodStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+statusTag);
                          }
                        }
                    else  if(statusTag.equals(GOOD_END)){
                         try{
                            graphicsController.goodEnd = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+statusTag);
                          }
                      }
                    else  if(statusTag.equals(POOR_START)){
                         try{
                            graphicsController.poorStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+statusTag);
                          }
                      }
                    else  if(statusTag.equals(POOR_END)){
                        try{
                            graphicsController.poorEnd = Integer.parseInt(parser.nextText());
                         }
                         catch(Exception ex){
                             throw new Exception("should be a number enclosed in "+statusTag);
                         }
                     }
                    else  if(statusTag.equals(NONE_START)){
                         try{
                            graphicsController.noneStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+statusTag);
                          }
                      }
                    else  if(statusTag.equals(NONE_END)){
                         try{
                             graphicsController.noneEnd = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+statusTag);
                          }
                      }
                    
                     else  if(statusTag.equals(FRAME_RATE)){
                             // Rates at or below FRAME_RATE_MIN are raised to it: "30" stores 50
                             // and logs an info line, "80" stores 80. A value of exactly 50 also
                             // logs and stores 50.
                             try{
                                 int rate = Integer.parseInt(parser.nextText());
                               if(rate <= FRAME_RATE_MIN){
                                    LogScreen.log(LogScreen.TYPE_INFO,"Animate FrameRate in Skin cannot be < "+FRAME_RATE_MIN+" due to performance reasons /n Will be forced "+FRAME_RATE_MIN);
                                    graphicsController.frameRate = FRAME_RATE_MIN;
                               }
                               else graphicsController.frameRate = rate;
                              }
                              catch(Exception ex){
                                  throw new Exception("should be a number enclosed in "+statusTag);
                              }
                          }            
                          
                    else if(statusTag.equals(X)){
                        try{
                            // x and y in this group place the status sprite; they do not touch any
                            // rectangle.
                            graphicsController.statusSpriteX = Integer.parseInt(parser.nextText());
                         }
                         catch(Exception ex){
                             throw new Exception("should be a number enclosed in <"+statusTag+"> tag");
                         }
                     }
                    else if(statusTag.equals(Y)){
                        try{
                            graphicsController.statusSpriteY = Integer.parseInt(parser.nextText());
                         }
                         catch(Exception ex){
                             throw new Exception("should be a number enclosed in <"+statusTag+"> tag");
                         }
                     }
                     
                    else  foundInvalidTag(parser);
                        
                        // Each status child must be closed by its own end tag before the next one
                        // is read.
                        parser.require(XmlPullParser.END_TAG,null, statusTag);
                    }
                    
                  
                  //check for animation
                    
                    try{doAnimationCheck();}
                    catch(Exception ex){
                        // Runs right after the statusAnimate end tag, so it checks the
                        // controller's values at that moment, including any left from an earlier
                        // pass. Its message is kept behind this prefix.
                        throw new Exception("STATUS ANIMATION CHECK FAILED "+ex.getMessage());
                    } 
                }
                
                 else if(name.equals(LOGO_ANIMATE)){
                    // Reads the logo animation group. Its start, end and rate fields are stored
                    // without any span check.
                    logoTag:
                    while(parser.nextTag() != XmlPullParser.END_TAG){
                        parser.require(XmlPullParser.START_TAG, null, null);
                        
                        String logoTag = parser.getName();      
                        if(logoTag.equals(NO_OF_IMAGES)){
                            try{
                                // Uses the same element name as the status image count, but is
                                // written to the logo's own count field.
                                graphicsController.noOfLogoImages = Integer.parseInt(parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("should be a number enclosed in "+logoTag);
                            }
                        }
                         else  if(logoTag.equals(LOGO_IMAGE)){
                             try{
                              // Same path rule: currentDir, "/", then the element text.
                              graphicsController.logoImage = Image.createImage(currentDir+"/"+parser.nextText());
                            }
                            catch(Exception ex){
                                throw new Exception("Could not load LOGO Image!: "+ex.getMessage());
                            }
                          }  
                        
                         else  if(logoTag.equals(LOGO_START)){
                             try{
                             // A plain integer; parse throws if the text is not decimal.
                             graphicsController.logoStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+logoTag);
                          }
                        }
                    else  if(logoTag.equals(LOGO_END)){
                         try{
                            graphicsController.logoEnd = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+logoTag);
                          }
                      }
                    else  if(logoTag.equals(WAIT_START)){
                         try{
                            // The wait elements fill the loading fields, and the search elements
                            // below fill the searching fields.
                            graphicsController.loadingStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+logoTag);
                          }
                      }
                    else  if(logoTag.equals(WAIT_END)){
                        try{
                            graphicsController.loadingEnd = Integer.parseInt(parser.nextText());
                         }
                         catch(Exception ex){
                             throw new Exception("should be a number enclosed in "+logoTag);
                         }
                     }
                    
                    else  if(logoTag.equals(SEARCH_START)){
                         try{
                            // A plain integer with no range check.
                            graphicsController.searchingStart = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+logoTag);
                          }
                      }
                    else  if(logoTag.equals(SEARCH_END)){
                         try{
                             graphicsController.searchingEnd = Integer.parseInt(parser.nextText());
                          }
                          catch(Exception ex){
                              throw new Exception("should be a number enclosed in "+logoTag);
                          }
                      }
                    
                     else  if(logoTag.equals(LOGO_FRAME_RATE)){
                             // Same floor as the status frame rate: values at or below 50 become
                             // 50 and are logged.
                             try{
                                 int rate = Integer.parseInt(parser.nextText());
                                 if(rate <= FRAME_RATE_MIN){
                                    LogScreen.log(LogScreen.TYPE_INFO,"Animate FrameRate in Skin cannot be < "+FRAME_RATE_MIN+" due to performance reasons /n Will be forced "+FRAME_RATE_MIN);
                                    graphicsController.logoRate = FRAME_RATE_MIN;
                                 }
                                 else graphicsController.logoRate= rate;
                              }
                              catch(Exception ex){
                                  throw new Exception("should be a number enclosed in "+logoTag);
                              }
                          }  
                     else  if(logoTag.equals(SEARCH_FRAME_RATE)){
                             try{
                                 // Same floor of FRAME_RATE_MIN for the searching animation rate.
                                 int rate = Integer.parseInt(parser.nextText());
                                 if(rate <= FRAME_RATE_MIN){
                                    LogScreen.log(LogScreen.TYPE_INFO,"Animate FrameRate in Skin cannot be < "+FRAME_RATE_MIN+" due to performance reasons /n Will be forced "+FRAME_RATE_MIN);
                                    graphicsController.searchingRate = FRAME_RATE_MIN;
                                  }
                                  else graphicsController.searchingRate= rate;
                              }
                              catch(Exception ex){
                                  throw new Exception("should be a number enclosed in "+logoTag);
                              }
                          }  
                     else  if(logoTag.equals(WAIT_FRAME_RATE)){
                             try{
                                 // Same floor of FRAME_RATE_MIN, stored as the loading rate.
                                 int rate = Integer.parseInt(parser.nextText());
                                 if(rate <= FRAME_RATE_MIN){
                                   LogScreen.log(LogScreen.TYPE_INFO,"Animate FrameRate in Skin cannot be < "+FRAME_RATE_MIN+" due to performance reasons /n Will be forced "+FRAME_RATE_MIN);
                                   graphicsController.loadingRate = FRAME_RATE_MIN;
                                 }
                                 else graphicsController.loadingRate= rate;
                              }
                              catch(Exception ex){
                                  throw new Exception("should be a number enclosed in "+logoTag);
                              }
                          } 
                    else  foundInvalidTag(parser);  
                        // Each logo child must be closed by its own end tag before the loop asks
                        // for the next one.
                        parser.require(XmlPullParser.END_TAG,null, logoTag);
                    }
                }
                  
                
                
                  
                  
                  else  foundInvalidTag(parser);
                
                // Every top-level child, known or unknown, must end on its own end tag before the
                // next sibling is read.
                parser.require(XmlPullParser.END_TAG, null, name);
               }
           // After the child loop the parser sits on the END_TAG that ended it; this confirms that
           // the tag is the skin end tag.
           parser.require(XmlPullParser.END_TAG, null, SKIN_HEADER);

               } //next tag : top level
           // Reached only when the whole document parsed without an exception; listeners are
           // notified next.
           LogScreen.log(LogScreen.TYPE_DEBUG,"SKIN MAPPING FILE SUCCESSFULLY PARSED FROM MEMORY");
           this.fireparserDone();
           return;
       }
    
    
  /**
   * Sets only the target controller; listeners and currentDir must be supplied separately before
   * parsing.
   */
  public SkinParser(GraphicsController graphicsController){
       this.graphicsController = graphicsController;
       
  }
  
  public void stopParsing(boolean stopPlease){
      stopParsing = stopPlease;
  }
  
  /**
   * Name of the required root element; parse rejects any other first element.
   */
  public static final String SKIN_HEADER = "skin";
  public static final String ACTIVE_IMAGE = "activeImage";
  public static final String BACK_IMAGE = "backImage";
  public static final String STATUS_IMAGE  = "statusImage";
  public static final String LOGO_IMAGE  = "logoImage";
  public static final String STATUS_ANIMATE  = "statusAnimate";
  public static final String LOGO_ANIMATE  = "logoAnimate";
  public static final String LOGO_START = "logoStart";
  public static final String LOGO_END = "logoEnd";
  public static final String WAIT_START= "waitStart";
  public static final String WAIT_END = "waitEnd";
  public static final String SEARCH_START ="searchStart";
  public static final String SEARCH_END ="searchEnd";
  /**
   * Shared by both animation groups; note the lowercase "of".
   */
  public static final String NO_OF_IMAGES = "numberofImages";
  public static final String GOOD_START = "goodStart";
  public static final String GOOD_END = "goodEnd";
  public static final String POOR_START = "poorStart";
  public static final String POOR_END = "poorEnd";
  public static final String NONE_START = "noneStart";
  public static final String NONE_END = "noneEnd";
  public static final String FRAME_RATE = "frameRate";
  /**
   * The three logo-group rate elements feed logoRate, searchingRate and loadingRate respectively.
   */
  public static final String LOGO_FRAME_RATE = "logoRate";
  public static final String SEARCH_FRAME_RATE = "searchRate";
  public static final String WAIT_FRAME_RATE = "waitRate";
  public static final String TEXT_TACH = "textTach";
  public static final String START_RECIPE_COLOR = "startRecipeColor";
  public static final String END_RECIPE_COLOR = "endRecipeColor";
  public static final String TACH_RECT = "tachRect";
  public static final String OUTPUT_RECT = "outputRect";
  public static final String BUTTON_RECT = "buttonRect";
  public static final String PRESS_RECT = "pressRect";
  /**
   * All lowercase, unlike most element names here; matching with equals is case-sensitive.
   */
  public static final String MAX_TEXT_LENGTH = "maxtextlength";
  public static final String BOLD_TACH_TEXT = "boldTachText";
  public static final String BOLD_RECIPE_TEXT = "boldRecipeText";
  public static final String ITALIC_TACH_TEXT = "italicTachText";
  public static final String ITALIC_RECIPE_TEXT = "italicRecipeText";
  public static final String TACH_TEXT_SIZE = "tachTextSize";
  public static final String RECIPE_TEXT_SIZE = "recipeTextSize";
  public static final String MAIN_SCREEN_IMAGE = "mainScreenImage";
    
  
  
  
  
  /**
   * X and Y serve both the rectangle groups and the status sprite position.
   */
  public static final String X = "x";
  public static final String Y = "y";
  /**
   * The rectangle's length field is read from an element named "w", and WIDTH below from "h".
   */
  public static final String LENGTH = "w";
  public static final String WIDTH = "h";
  /**
   * Attribute that selects which array slot an outputRect, pressRect or buttonRect element fills.
   */
  public static final String ID_ATTRIBUTE = "id";
  /**
   * Floor applied to every animation rate; values at or below it are replaced by it.
   */
  public static final int    FRAME_RATE_MIN = 50;
  
  /**
   * Handles an unrecognized element by reading and discarding its text, so parsing continues past
   * it; it logs a debug line with the element's location.
   */
  public void foundInvalidTag(KXmlParser parser) throws Exception{
          try{
              //skip the content of the unknown tag
              String text = parser.nextText();
              // After nextText the parser is on the unknown element's end tag, so getName still
              // reports its name, and the caller's end-tag check then passes.
              LogScreen.log(LogScreen.TYPE_DEBUG,"Unknown <" + parser.getName() + "> TAG at Line:" + parser.getLineNumber()   + " Column: " + parser.getColumnNumber() +"\nWRONG TAG OR LOCATION!");  
          }
          catch(Exception ex){
               // nextText fails when the unknown element contains child elements, so such an
               // element stops the parse with this message instead of being skipped.
               throw new Exception("Wrong Skin Tag or Wrong Tag Location "+parser.getName()+ " TAG at Line:"+parser.getLineNumber()+ " Column: \n"+parser.getColumnNumber()+" "+ex.getMessage());
          }
  }
  
  
  /**
   * Called after each output, press and button rectangle has been read; anything it throws is
   * reported with the rectangle's kind and id.
   */
  void verifyRectangle(Rectangle rectangle)throws Exception{
  }
  
  
    /**
     * Checks that each status span (end minus start) fits within the image count, inclusive of
     * both ends. Example: noOfImages 10, goodStart 2, goodEnd 9 gives 7, which is allowed; goodEnd
     * 12 gives 10, which exceeds 9 and throws.
     */
    void doAnimationCheck()throws Exception{
      int diff = graphicsController.goodEnd - graphicsController.goodStart;
      // A negative difference means the end frame comes before the start frame, which is rejected
      // here.
      if((diff<0) || (diff> (graphicsController.noOfImages-1)))  throw new Exception("Good End - Good Start cannot be greater than "+(graphicsController.noOfImages-1)+" or less than 0. You have:"+diff);
      diff = graphicsController.poorEnd - graphicsController.poorStart;
      // Same bounds as the good span, 0 to noOfImages minus 1.
      if((diff<0) || (diff> (graphicsController.noOfImages-1)))  throw new Exception("Poor End - Poor Start cannot be greater than "+(graphicsController.noOfImages-1)+" or less than 0. You have:"+diff);
      diff = graphicsController.noneEnd - graphicsController.noneStart;
      // Same bounds again; the first failing span stops the check.
      if((diff<0) || (diff> (graphicsController.noOfImages-1)))  throw new Exception("None End - None Start cannot be greater than "+(graphicsController.noOfImages-1)+" or less than 0. You have:"+diff);
      
      
}



  /**
   * Fixes the file name to skindetail.xml inside dir and returns as soon as the thread is started,
   * without waiting for parsing to finish. Completion reaches the caller only through the
   * listeners.
   */
  public void parseSkin(String dir) throws Exception {
       String theFile = dir+"/skindetail.xml";
       // Set before the thread starts, so image paths in the document resolve against the same
       // directory as the file.
       currentDir = dir;
      Thread t = new SkinParserThread(this, theFile);
        // The parse runs on the new thread, so this method does not wait for it or see its
        // exceptions.
        t.start();

    }
  
  
}
