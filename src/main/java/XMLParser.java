/*
 * Builds a Swing view of a feedback XML document by acting as a SAX handler that fills a tree and
 * shows pictures in a given frame. Each HISTORY, BUGS, COMMANDS or COMMENTS element starts a new
 * tree. Every other element except View becomes a nested node whose label comes from the resource
 * bundle, and the element's text is appended to that label. The text inside View is collected as
 * base64, decoded when its closing tag arrives, scaled to the Width and Height read earlier, and
 * written as a JPEG into the feedback directory. Selecting a leaf whose label starts with the
 * Title message loads the image with the name that follows it into the picture pane.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler implements ContentHandler,TreeSelectionListener
{
  /**
   * Relative directory, resolved against the working directory, where showImage writes images and
   * valueChanged reads them back.
   */
  private String dirname="xmlfeedback/";
  private JTree tree;
  private DefaultMutableTreeNode parentNode,currNode,rootNode;
  private DefaultTreeModel treeModel;
  /**
   * Static, so getPane returns the panel built by whichever instance last closed a section
   * element.
   */
  private static JPanel pane;
  private JScrollPane scroll,picscroll;
  /**
   * Set by startElement and cleared by characters once that element's first non-blank text has
   * been used.
   */
  private boolean readingImage=false,readingWidth=false,readingHeight=false;
  private String imgFile="";
  private String cdataString = "";
  private boolean readingCDATASection = false;
  private JFrame frame;
  private JLabel lblIcon;
  private JSplitPane splitPane;
  private int width,height;
  private static ResourceBundle messages;
  /**
   * When set, each decoded icon is inserted at index 0, so the newest image comes first.
   */
  private ArrayList array=null;

  public XMLParser(JFrame frame,ResourceBundle messages)
  {
     lblIcon=new JLabel(" ");
     lblIcon.setMinimumSize(new Dimension(100,100));
     lblIcon.setBackground(new Color(224,240,224));
     picscroll = new JScrollPane(lblIcon);
     XMLParser.messages=messages;
     this.frame=frame;
  }
  public void setArray(ArrayList array)
  {
      this.array=array;
  }
  public final XMLReader makeXMLReader()
  {
     // Stays null when the parser cannot be created; configuration failures only print a message.
     XMLReader xmlreader=null;
     try
     {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         xmlreader = spf.newSAXParser().getXMLReader();
         // keep the parser from resolving external entities and DTDs
         xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         xmlreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
     }
     catch (ParserConfigurationException pce)
     {
         System.out.println("parser exp");

     }
     catch (SAXException se)
     {
         System.out.println("sax exp");
     }
     return xmlreader;

  }
  public boolean passedStartCDATASection () {
        return readingCDATASection;
  }

  public final void startElement(String namespaceURI,String localName,String qName,Attributes list) throws SAXException
  {
      // These checks do not exclude the branches below, so Image, Width and Height elements also
      // become tree nodes and their text also shows in the node label.
      if("Image".equals(qName))
              readingImage=true;
      if("Width".equals(qName))
              readingWidth=true;
      if("Height".equals(qName))
              readingHeight=true;
      // the View element carries the base64 encoded picture
      if("View".equals(qName))
        this.readingCDATASection=true;
      else if("HISTORY".equals(qName)||"BUGS".equals(qName)||"COMMANDS".equals(qName)||"COMMENTS".equals(qName))
      {
        // A missing bundle key for qName makes getString throw MissingResourceException.
        rootNode = new DefaultMutableTreeNode(messages.getString(qName));
        treeModel=new DefaultTreeModel(rootNode);
        parentNode=rootNode;
        tree= new JTree(treeModel);
        tree.setBackground(new Color(224,240,224));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        tree.setEditable(false);
        tree.setShowsRootHandles(true);
      }
     else
     {
        // The label ends in " : " so that appended text reads as "Name : value". The new node is
        // appended last under the current parent and becomes the parent for nested elements.
        currNode= new DefaultMutableTreeNode(messages.getString(qName)+" : " );
        treeModel.insertNodeInto(currNode,parentNode,parentNode.getChildCount());
        parentNode=currNode;
     }
  }

  public final void endElement (String namespaceURI, String sName, String qName) throws SAXException
  {
    // View creates no tree node, so this branch does not step parentNode back up.
    if(readingCDATASection)
    {
          byte[] btarr=Base64.decode(cdataString);
          showImage(btarr, imgFile);
          cdataString="";
          imgFile="";
          readingWidth=false;
          readingHeight=false;
          readingCDATASection=false;
          readingImage=false;
    }
    else
    {
         if("HISTORY".equals(qName)||"BUGS".equals(qName)||"COMMANDS".equals(qName)||"COMMENTS".equals(qName))
         {
             // Worked example: on a 1920x1080 screen the tree pane is 400x980 and the picture pane
             // is 1420x980.
             Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
             scroll=new JScrollPane(tree);
             scroll.setPreferredSize(new Dimension(400,screenSize.height-100));
             splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,scroll,picscroll);
             splitPane.setOneTouchExpandable(true);
             splitPane.setDividerLocation(400);
             Dimension minimumSize = new Dimension(screenSize.width-500,screenSize.height-100);
             picscroll.setPreferredSize(minimumSize);
             pane = new JPanel();
             pane.setBackground(new Color(176,208,176));
             pane.add(splitPane);
             pane.setBorder(new EmptyBorder(new Insets(10,10,10,10)));
             // Each section closing adds another panel to the content pane and packs the frame
             // again.
             frame.getContentPane().add(pane);
             frame.pack();
             frame.setVisible(true);
        }
        else
            parentNode=(DefaultMutableTreeNode)parentNode.getParent();
      }
  }

  public JPanel getPane()
  {
    return pane;
  }

  public void showImage(byte[] btarr,String fileName)
  {
    ImageIcon imageIcon=new ImageIcon(btarr);
    // width and height start at zero; new BufferedImage throws IllegalArgumentException for a zero
    // size, so Width and Height must come before View.
    ImageIcon icon=new ImageIcon(imageIcon.getImage().getScaledInstance(width,height,Image.SCALE_SMOOTH));
    if(array!=null)
            array.add(0,icon);
    BufferedImage bufferedImage=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
    Graphics g=bufferedImage.createGraphics();
    g.drawImage(icon.getImage(),0,0,null);
    // The stream is closed by try-with-resources. A name outside the directory, or any encoding
    // error, is only printed, and the icon stays in the list.
    try (FileOutputStream fileOutputStream=new FileOutputStream(resolveInDir(fileName)))
    {
      JPEGImageEncoder imageEncoder=JPEGCodec.createJPEGEncoder(fileOutputStream);
      JPEGEncodeParam param=imageEncoder.getDefaultJPEGEncodeParam(bufferedImage);
      param.setQuality(1.0f,false);
      imageEncoder.setJPEGEncodeParam(param);
      imageEncoder.encode(bufferedImage);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Both paths are made canonical. The target must lie strictly below base: "a.jpg" is accepted,
   * while "../a.jpg" and a name that resolves to base itself are rejected, because a separator is
   * appended before the prefix check.
   */
  private File resolveInDir(String name) throws IOException
  {
    File base=new File(dirname).getCanonicalFile();
    File target=new File(base,name).getCanonicalFile();
    if(!target.getPath().startsWith(base.getPath()+File.separator))
      throw new IOException("Image file name not inside "+dirname+": "+name);
    return target;
  }

  public final void characters(char[] buf ,int offset, int len) throws SAXException
  {
  // SAX may split one text run across several calls. Each piece is trimmed, so base64 pieces are
  // joined with no whitespace between them.
  String s=(new String(buf,offset,len)).trim();
    if (s.length()>0)
    {
          if (passedStartCDATASection () ) {
            this.cdataString += s;
          }
          else
          {
            // Only the first non-blank chunk fills the field. Integer.parseInt throws
            // NumberFormatException for non-numeric Width or Height text.
            if(readingImage)
            {
              imgFile=s;
              readingImage=false;
            }
            else if(readingWidth)
            {
              width=Integer.parseInt(s);
              readingWidth=false;
            }
            else if(readingHeight)
            {
              height=Integer.parseInt(s);
              readingHeight=false;
            }
            // currNode is the most recently started node, so text that appears after a child's
            // closing tag is also added to that child's label.
            String text=(String)currNode.getUserObject();
            currNode.setUserObject(text+s);
          }
    }
  }

  public void valueChanged(TreeSelectionEvent event)
  {
     DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
     if (selectedNode == null) return;
     if(selectedNode.isLeaf())
     {
         String text=(String)selectedNode.getUserObject();
         // Colon and space each act as a delimiter, so "Title : pic.jpg" gives the tokens "Title"
         // and "pic.jpg". A file name containing either character is cut at that point.
         StringTokenizer st=new StringTokenizer(text,": ");
         if(st.hasMoreTokens())
         {
              if(st.nextToken().equals(messages.getString("Title")) && st.hasMoreTokens())
              {
                String strImage=dirname+st.nextToken();
                lblIcon.setIcon(new ImageIcon(strImage));
              }
         }

     }
   }
}
