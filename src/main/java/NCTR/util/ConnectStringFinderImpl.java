/*
 * Fetches an XML list of databases over the network and answers connect-string lookups from it.
 * The constructor tries each address in urls in order and keeps the Document from the first one
 * that both opens and parses. findConnectStringFor then searches that Document's Database elements
 * by name attribute and returns the text of the matching jdbc-connect-string child. Lookups read
 * only the stored Document, so one construction serves any number of lookups.
 */
package NCTR.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConnectStringFinderImpl
{
	//
	// Needs to know from where to try to retrieve the file: the comma-separated URLs of the
	// system property "tnsnames.urls", or else these...
	//

	static public String[] urls = System.getProperty("tnsnames.urls") != null
	    ? System.getProperty("tnsnames.urls").split(",")
	    : new String[] {"https://config1.example/appconf/tnsnames.xml",
					"https://config2.example/appconf/tnsnames.xml",
					"https://config3.example/appconf/tnsnames.xml",
					"https://config4.example/app/tmp/tnsnames.xml"};

	/**
	 * Set only by a successful parse; stays null if urls is empty, since the loop below then never
	 * runs.
	 */
	Document databasesListDoc;
	
	/**
	 * Retrieves the tnsnames.xml file from the first of the urls that answers and parses it into an internal Document...
	 */
	public ConnectStringFinderImpl()
	    throws ParserConfigurationException
	{

	  //////////////////////////////
      // get ready to retrieve the databases list...
      //////////////////////////////
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setExpandEntityReferences(false);
      // the file comes over the network, so no external entities or DTDs are loaded
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	  DocumentBuilder builder = factory.newDocumentBuilder();

	  // A read or parse failure on one address moves on to the next, and only a failure on the
	  // last address throws. For these two failure kinds, the loop therefore ends with either a
	  // parsed Document or a RuntimeException. With three addresses, where the first fails and the
	  // second parses, the third is never opened.
	  for (int i=0; i < urls.length; i++)
	  { try {
	      long start = System.currentTimeMillis();
	      
	      InputStream toParse = new URL(urls[i]).openConnection().getInputStream();
	      
	      long finish = System.currentTimeMillis();
	      
	      databasesListDoc = builder.parse(toParse);
	      break;
	    } catch (IOException ioe)
	    { ioe.printStackTrace();
	      System.err.println("When trying "+urls[i]+": "+ioe);
	      if (i == urls.length-1)
	         throw new RuntimeException("Couldn't retrieve tnsnames.xml from any of the "+urls.length+" servers.");
	    } catch (SAXException sase)
	    { System.err.println("When trying "+urls[i]+": "+sase);
	      if (i == urls.length-1)
	         throw new RuntimeException("Couldn't retrieve tnsnames.xml from any of the "+urls.length+" servers.");
	    }	    
      }
	}
	

	public String findConnectStringFor(String name)
	{
		NodeList dbs = databasesListDoc.getElementsByTagName("Database");
		// Database elements are scanned from last to first, so when two share a name (compared
		// without regard to case), the one later in the file wins.
		for (int i = dbs.getLength()-1;i>=0;i--)
		{
		  Element e = (Element) dbs.item(i);
		  String dbName = e.getAttribute("name");
		  if (dbName == null)
		  { System.err.println("Huh?  Database element found without name attribute!?");
		  }
		  else
	      if (dbName != null && dbName.equalsIgnoreCase(name))
	      { NodeList dbArgs = e.getChildNodes();
	        // Children are also scanned backwards, so the last jdbc-connect-string child is used;
	        // its value is its first child node's value, the element's text.
	        for (int j = dbArgs.getLength()-1;j>=0;j--)
	        {
	          Node nd = dbArgs.item(j);
	          String nodeName = nd.getNodeName();
	          if (nodeName != null && nodeName.equals("jdbc-connect-string"))
	          { return nd.getFirstChild().getNodeValue();
            }
	        }
		  }
	  }
		// Null when no Database element's name matches, or when a matching one has no
		// jdbc-connect-string child.
		return null;
	}
	
	
	public static void main(String[] params) throws Exception {

		// Times construction, which includes the network fetch, plus one lookup.
		long start = System.currentTimeMillis();
		String connect = new ConnectStringFinderImpl().findConnectStringFor("PROD.WORLD");
		
		long finish = System.currentTimeMillis();
		System.out.println("Got connect string : " + connect + " in " + (finish-start) + " ms");
	}
	
}
