/*
 * Shows a Swing window that lists each key and value of a map as HTML text, with each value in
 * bold and in a chosen color. The constructor takes the title from the NAME entry, builds the text
 * into a scrollable label inside a private panel, keeps the window size within the given minimum
 * and maximum, and places the window at the plot panel's screen position. close() sends a
 * window-closing event, so the frame is hidden rather than disposed.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasColor;

/**
 * A class for creating pop-up boxes with HTML-formatted strings in it.
 *
 */
@InternalUseOnly
public class PopUpHTML
{
	String label;
	private JFrame frame;
	/*
	 * Custom colors can be set here.
	 */
	private static Color DEFAULT_FONT_COLOR = MidasColor.RED;
	
	private static Dimension DEFAULT_MIN_SIZE = new Dimension(250, 200);
	private static Dimension DEFAULT_MAX_SIZE = new Dimension(600, 600);
	
	public PopUpHTML(Map<String, Object> objInfo, MPlot MP)
	{
		this(objInfo, MP, DEFAULT_FONT_COLOR, DEFAULT_MIN_SIZE, DEFAULT_MAX_SIZE);
	}
	
	public PopUpHTML(Map<String, Object> objInfo, MPlot MP, Color valueColor, Dimension minSize, Dimension maxSize)
	{
		Object name = objInfo.get("NAME");
		// A missing or null NAME gives an empty window title.
		label = (name == null ? "" : String.valueOf(objInfo.get("NAME")));
		frame = new JFrame(label);
		// This is the panel's top-left corner on screen, not the mouse position, so the panel must
		// be showing when this runs.
		Point mousePoint = MP.panel.getLocationOnScreen();
		int xPos = mousePoint.x;
		int yPos = mousePoint.y;
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		PopupPanel myPopup = new PopupPanel(objInfo, valueColor);
		// The preferred size is clamped to the bounds: with the default bounds, a preferred width
		// of 100 becomes 250 and one of 800 becomes 600.
		int w = Math.min(maxSize.width, Math.max(minSize.width, myPopup.getPreferredSize().width));
		int h = Math.min(maxSize.height, Math.max(minSize.height, myPopup.getPreferredSize().height));
		frame.setSize(w, h);
		frame.setLocation(xPos, yPos);
		frame.setContentPane(myPopup);
		frame.setVisible(true);
	}	
	
	public void close() 
	{
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	}
	
	private class PopupPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private JScrollPane scrollPane;
		
		public PopupPanel(Map<String, Object> objInfo, Color valueColor)
		{
			setLayout(new GridLayout(1, 1));
			String labelText = setupText(objInfo, valueColor);
			display(labelText);
		}
		
		private String setupText(Map<String, Object> objInfo, Color fontColor)
		{
			// getRGB returns ARGB, so for an opaque color dropping the first two hex digits (the
			// alpha byte) leaves RRGGBB for the font tag.
			String fontColorStr = Integer.toHexString(fontColor.getRGB()).substring(2);
			String displayText = "<html>"; // Display values in bold
			// Lines appear in the map's own key order.
			for(String key : objInfo.keySet()) {
				displayText += key + ": <font color=#" + fontColorStr + "><b>" + objInfo.get(key)
							+ "</b></font><p>";
			}
			// Drop the trailing paragraph break
			if(displayText.endsWith("<p>")) {
				displayText = displayText.substring(0, displayText.length()-3);
			}
			displayText = displayText + "</html>";
			return displayText;
		}
		
		private void display(String labelText)
		{
			JLabel textDisplay = new JLabel(labelText, JLabel.CENTER);
			textDisplay.setHorizontalTextPosition(JLabel.CENTER);
			textDisplay.setVerticalTextPosition(JLabel.BOTTOM);
			scrollPane = new JScrollPane(textDisplay);
			add(scrollPane);
			setVisible(true);
		}
	}
}
