/*
 * Fetches one day's hadith text in a background thread, caches it in the "SesameData" record
 * store, and parses the tagged text into heading, date, title, coloured body segments, commentary
 * and up to two footers for the owning DailyHadithPage. The constructor reads the cached fetch
 * times and texts, then starts the thread. run downloads again only if the cached copy for its
 * language is at least a day old, saves through saveRecords, parses whichever copy it holds, and
 * then calls owner.render. Arabic and English each keep their own timestamp and text, so a fetch
 * in one language leaves the other's cache unchanged.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class DailyHadithLoader implements Runnable {

    private Thread thread = null;
    
    private String lang;
    
    private String heading = "";
    
    private String date = "";
    
    private String title = "";
    
    private String body = "";
    
    private String commentary = "";
    
    private String footer = "";
    
    private String footer2 = "";
    
    private Vector items = new Vector();
    
    /**
     * Milliseconds since the epoch of the last successful Arabic download; 0 makes the next run
     * download.
     */
    private long lastArabicFetch = 0;
    
    private long lastEnglishFetch = 0;
    
    private String arabicByteStream = "";
    
    private String englishByteStream = "";
    
    private DailyHadithPage owner = null;
   
    
    public DailyHadithLoader(String language, DailyHadithPage owner) {
        thread = new Thread(this);
        lang = language;
        this.owner = owner;
                
        RecordStore rs = null;
        
        try {
            // Opened with create enabled; if opening fails, the thread still starts with zero
            // timestamps, so run downloads.
            rs = RecordStore.openRecordStore("SesameData", true);
            System.out.println(rs.getNumRecords());
        } catch (RecordStoreException re) {
            thread.start();
            return;
        }
        
        // Records 1 to 4 hold the Arabic time, English time, Arabic text and English text, in the
        // order saveRecords writes them. Any store error, such as a fresh store with no records,
        // stops reading at that point and leaves the remaining fields at their defaults.
        try {
        	
            byte b[] = rs.getRecord(1);
            lastArabicFetch = Long.parseLong(new String(b, 0, b.length));
            
        	b = rs.getRecord(2);
            lastEnglishFetch = Long.parseLong(new String(b, 0, b.length));
            
            b = rs.getRecord(3);
            if (b != null)
            	arabicByteStream = new String(b);
            
            b = rs.getRecord(4);
            if (b != null)
            	englishByteStream = new String(b);
            	   
        } catch (RecordStoreNotOpenException eoe) {      
        } catch (InvalidRecordIDException eoe) {
        } catch (RecordStoreException eoe) {
        }
        
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException re) {}
        
        thread.start();
        
    }    
    
    public final void run() {
        
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        HttpConnection c = null;
        
        try {
        	
        	long today = new Date().getTime();
        	// One day is 86,400,000 ms: a last fetch 90,000,000 ms ago triggers a download, one
        	// 3,600,000 ms ago does not. A language other than "arb" or "eng" never downloads.
        	long dayMs = 24*60*60*1000;
            // Open an HTTP connection
        	if ((lang.equals("arb") && today - lastArabicFetch >= dayMs) || (lang.equals("eng") && today - lastEnglishFetch >= dayMs)) {
        		
        		int ch;
        		
        		String url = "http://www.hadith-feed.example/hadith/txtDailyHadith.php?lang=" + lang;
        			
        		c = (HttpConnection)Connector.open(url, Connector.READ);
                   
                // Set the request method
                c.setRequestMethod(HttpConnection.POST);
           
                // Getting the response code will open the connection,
                // send the request, and read the HTTP response headers.
    
                if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                
                    // Get HTTP response data
                    is = c.openInputStream();
                    // The response is read one character at a time as UTF-8. The time and text
                    // change only on HTTP 200, so a failed request keeps the older cache.
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                                        
                    while((ch = isr.read()) >= 0){
                        sb.append((char)ch);
                    }
                    isr.close();
                    if (lang.equals("arb")) {
                    	arabicByteStream = sb.toString();
                    	lastArabicFetch = today; 
                    } else {
                    	englishByteStream = sb.toString();
                    	lastEnglishFetch = today;
                    }
                    
                    saveRecords();
                    
                } else {
                    c.getResponseCode();
                }             
        	}           
        	   
        		
            
        
        } catch (SecurityException se) {
        } catch (IOException ioe) {
        } catch (Exception eoe) {
        	eoe.printStackTrace();
        } finally {
            
            // Clean up
            try {
                if (is != null) {
                    is.close();
                }
    
                if (c != null) {
                    c.close();
                }
            } catch (IOException ioe) {}
        }
        
        // A failed fetch still shows the last hadith kept in the record store.
        if (lang.equals("arb")) {
        	// Arabic text goes through decodeNumericEntities first; English text, and any language
        	// other than "arb", is parsed as stored.
        	parseHtml(decodeNumericEntities(arabicByteStream));
        } else {
        	parseHtml(englishByteStream);
        }
        
        // Called whether or not a download happened, after all fields are set.
        owner.render();
               
    }
    
    
    /**
     * Each tag is searched only after the previous one is found, in the order H1, Date, Title,
     * body; a missing tag leaves that field and all later ones unchanged. The numeric offsets are
     * the opening-tag lengths, for example 4 for "<H1>".
     */
    private void parseHtml(String htmlDoc) {
    	
    	int index1;
    	
    	if ((index1 = htmlDoc.indexOf("<H1>")) != -1) {
    	   	
        	int index2 = htmlDoc.indexOf("</H1>");
        	heading = htmlDoc.substring( index1 + 4, index2);
        	
        	if ((index1 = htmlDoc.indexOf("<Date>", index2)) != -1) {
            	index2 = htmlDoc.indexOf("</Date>", index1);
            	date = htmlDoc.substring(index1 + 6, index2);
            	
            	if ((index1 = htmlDoc.indexOf("<Title>", index2)) != -1) {
                	index2 = htmlDoc.indexOf("</Title>", index1);
                	title = htmlDoc.substring(index1 + 7, index2);
                	// Line feeds become spaces and carriage returns become dashes, so a CRLF break
                	// turns into "- ".
                	title = title.replace('\n', ' ');
                	title = title.replace('\r', '-');
                	
                	if ((index1 = htmlDoc.indexOf("<body>", index2)) != -1) {
                		
                		int bodyEnd = htmlDoc.indexOf("</body>", index1);
                		body = htmlDoc.substring(index1 + 6, bodyEnd);
                		
                		int start = 0;
                		int index3 = 0;
                		
                		// Splits the body around tags of the exact form <font color="#RRGGBB">:
                		// the hex digits start 14 characters into the tag and the text starts 22
                		// characters in. For example, a<font color="#FF0000">b</font>c yields
                		// segments a in 0, b in 0xFF0000 and c in 0; empty plain runs are skipped.
                		while ((index3 = body.indexOf("<font color=", start)) != -1) {
                			index2 = body.indexOf("</font>", index3);
                			
                			String part1 = body.substring(start, index3);
                			
                			if (!part1.equals(""))
                				items.addElement(new ColoredSegment(part1, 0x00000000));
                			
                			String part2 = body.substring(index3 + 22, index2);
                			String rgb = body.substring(index3 + 14, index3 + 20);
                			items.addElement( new ColoredSegment(part2, Integer.parseInt( rgb, 16)) );                			
                			start = index2 + 7;
                		}
                		
                		// A start of 0 means no font tag was found, so the whole body becomes one
                		// black segment; otherwise any text after the last </font> becomes the
                		// final segment.
                		if (start == 0) {
                			items.addElement(new ColoredSegment(body, 0x00000000));
                		} else if (body.length() > start) {
                			items.addElement(new ColoredSegment(body.substring(start, body.length()), 0x00000000));
                		}
                		
                		// Commentary and footers are optional and searched from index2 onward; the
                		// second footer is sought only after the first footer's end tag.
                		if ((index1 = htmlDoc.indexOf("<commentary>", index2)) != -1) {
                			index2 = htmlDoc.indexOf("</commentary>", index1);
                			commentary = htmlDoc.substring(index1 + 12, index2);
                		}
                		
                		if ((index1 = htmlDoc.indexOf("<footer>", index2)) != -1) {
                			index2 = htmlDoc.indexOf("</footer>", index1);
                			footer = htmlDoc.substring(index1 + 8, index2);
                			
                			if ((index1 = htmlDoc.indexOf("<footer>", index2)) != -1) {
                				index2 = htmlDoc.indexOf("</footer>", index1);
                    			footer2 = htmlDoc.substring(index1 + 8, index2);
                			}
                		}
                		   			
                	}              	
            	}           	
        	}        	
    	}   	
    }
    
    
    /**
     * Replaces each &#N; decimal reference with the single char of that value and copies the text
     * between references unchanged, so x&#65;y becomes xAy. N is parsed as a short, so values
     * above 32767 throw NumberFormatException.
     */
    private static String decodeNumericEntities(String HTML) {
        
        int start = 0;
        int index1 = 0;
        String decoded = "";
        
        while ((index1 = HTML.indexOf("&#", start)) != -1) {
            int index2 = HTML.indexOf(";", index1);
        
            String part = HTML.substring(start, index1);
            decoded += part; 
            String tmpStr = HTML.substring(index1 + 2, index2);
          
            short entity = Short.parseShort(tmpStr, 10);
            char  ch[] = new char [1];
            ch[0] = (char) entity;
            String replaceStr = String.valueOf(ch);
            
            decoded += replaceStr;       
           
            start = index2 + 1;
        }
        
        if (start < HTML.length()) {
        	String end = HTML.substring(start, HTML.length());
        	decoded += end;
        }
        
        return decoded;
    }
    
    public final String getHeading() {
    	return heading;
    }
    
    public final String getTitle() {
    	return title;
    }
    
    public final String getDate() {
    	return date;
    }
        
    public final String getCommentary() {
    	return commentary;
    }
    
    public final String getFooter() {
    	return footer;
    }
        
    public final String getSecondFooter() {
    	return footer2;
    }
    
    /**
     * Returns the live vector that parseHtml fills in document order.
     */
    public final Vector getItems() {
    	return items;
    }
    
    /**
     * Writes the two timestamps as decimal strings and both texts. On a fresh store addRecord
     * assigns IDs 1 to 4 in this order, matching the constructor's reads, and later saves
     * overwrite those IDs. Returns false if opening, writing or closing fails.
     */
    private boolean saveRecords() {
		
		RecordStore rs = null;
		
		try {
            rs = RecordStore.openRecordStore("SesameData", true);
        } catch (RecordStoreException re) {
        	return false;
        }
		
		try {
			byte b1[] = Long.toString(lastArabicFetch).getBytes();
			byte b2[] = Long.toString(lastEnglishFetch).getBytes();
			
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b1, 0, b1.length);
				rs.addRecord(b2, 0, b2.length);
				rs.addRecord(arabicByteStream.getBytes(), 0, arabicByteStream.getBytes().length);
				rs.addRecord(englishByteStream.getBytes(), 0, englishByteStream.getBytes().length);
			} else {
				rs.setRecord(1, b1, 0, b1.length);
				rs.setRecord(2, b2, 0, b2.length);
				rs.setRecord(3, arabicByteStream.getBytes(), 0, arabicByteStream.getBytes().length);
				rs.setRecord(4, englishByteStream.getBytes(), 0, englishByteStream.getBytes().length);
			}
						
		} catch (RecordStoreException e) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ce) {}
			return false;
		}
		
		try{
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}
    
}
