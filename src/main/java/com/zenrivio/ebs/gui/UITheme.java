/*
 * Supplies a Metal theme palette of greys and cream and registers replacement Swing UI delegates
 * in the UIDefaults table, mostly to paint a three-band vertical gradient behind buttons, menus,
 * table headers, panels and spinner arrows. The constructor stores the chosen UI style in a static
 * field, which addCustomEntriesToTable and the shared PaintUtilities helpers read together with
 * the display's bit depth to decide whether the decorated look applies. Each delegate asks
 * PaintUtilities for a gradient and falls back to standard Metal or Basic painting when that call
 * returns false. PaintUtilities fixes its decorated flag when first loaded, so a UITheme must be
 * constructed before any helper runs.
 */
package com.zenrivio.ebs.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.plaf.basic.BasicMenuBarUI;
import javax.swing.plaf.basic.BasicMenuUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalBorders;
import javax.swing.plaf.metal.MetalButtonUI;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;
import javax.swing.plaf.metal.MetalLabelUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * The getPrimary and getSecondary overrides and addCustomEntriesToTable take effect only while an
 * instance is the current Metal theme, because Metal queries the theme for its colours and extra
 * defaults.
 */
public class UITheme extends DefaultMetalTheme {
	// Main app colours...
	private static final ColorUIResource primary1 = new ColorUIResource(32, 32, 32);
	private static final ColorUIResource primary2 = new ColorUIResource(170, 170, 170);
	private static final ColorUIResource primary3 = new ColorUIResource(230, 230, 205);
	
	private static final ColorUIResource secondary1 = new ColorUIResource(92, 92, 92);
	private static final ColorUIResource secondary2 = new ColorUIResource(170, 170, 170);
	private static final ColorUIResource secondary3 = new ColorUIResource(204, 204, 204);

	// Scroll bar colours.
	private static final ColorUIResource sbThumb = new ColorUIResource(192, 192, 192);
	private static final ColorUIResource sbThumbHighlight = new ColorUIResource(255, 255, 255);

	public static final ColorUIResource FOCUS_COLOUR = new ColorUIResource(150, 150, 225);
	
	/**
	 * Static, so the most recently constructed theme decides the style for every delegate;
	 * IsDecoratedUI compares it with GUIMain.UISTYLE_DECORATED, and it stays null until a theme is
	 * built.
	 */
	private static Integer m_uiStyle = null;

	// Table header border with extra left and bottom padding
	private Border tableHeaderBorder = new MetalBorders.TableHeaderBorder() {
		// Lets the Metal header border fill the caller's Insets first, then adds 3 pixels on the
		// left and 2 at the bottom on top of whatever Metal reports.
		public Insets getBorderInsets(Component c, Insets newInsets) {
			super.getBorderInsets(c, newInsets);
			newInsets.left += 3;
			newInsets.bottom += 2;
			return newInsets;
		}
	};
	
	/**
	 * Shared by text, password and combo-box editor fields; EtchedBorder's insets are 2 on each
	 * side, so this reports top 2, left 3, bottom 3, right 2. The superclass call creates a fresh
	 * Insets each time, so the increments never accumulate.
	 */
	private static Border textFieldBorder = new EtchedBorder() {
		public Insets getBorderInsets(Component c) {
			Insets borderInsets = super.getBorderInsets(c);
			borderInsets.left++;
			borderInsets.bottom++;
			
			return borderInsets;
		}
	};
	

	/**
	 * Copies the value into the static style field; a null argument throws here because intValue
	 * is called on it.
	 */
	public UITheme(Integer inUIStyle) {
		m_uiStyle = new Integer(inUIStyle.intValue());
	}
	
	/**
	 * Extended painting needs at least 16 bits per pixel; a display reporting
	 * DisplayMode.BIT_DEPTH_MULTI (-1) therefore counts as unable, while the 16-bit fallback in
	 * GetDisplayBPP counts as able.
	 */
	static boolean CanDisplayExtendedUI() {
		return (PaintUtilities.GetDisplayBPP() >= 16);
	}
	
	public String getName() {
		return "EBS Theme";
	}

	protected ColorUIResource getPrimary1() {
		return primary1;
	}

	protected ColorUIResource getPrimary2() {
		return primary2;
	}

	protected ColorUIResource getPrimary3() {
		return primary3;
	}

	protected ColorUIResource getSecondary1() {
		return secondary1;
	}

	protected ColorUIResource getSecondary2() {
		return secondary2;
	}

	protected ColorUIResource getSecondary3() {
		return secondary3;
	}
	
	/**
	 * Delegates are registered by class name, and UIManager later calls each class's static
	 * createUI to get the instance for a component. ButtonUI and ScrollPaneUI apply in every
	 * style; the remaining entries apply only when the decorated style is active on a display of
	 * 16 bits or more.
	 */
	public void addCustomEntriesToTable(UIDefaults table) {
		super.addCustomEntriesToTable(table);
		table.put("TableHeader.cellBorder", tableHeaderBorder);
		table.put("ScrollBar.thumb", sbThumb);
		table.put("ScrollBar.thumbHighlight", sbThumbHighlight);

		table.put("ButtonUI", ButtonUI.class.getName());

		table.put("ScrollPaneUI", ScrollPaneUI.class.getName());

		// This check re-reads the display depth and style on each call, unlike the flag
		// PaintUtilities caches when it loads.
		if (PaintUtilities.IsDecoratedUI()) {
			table.put("TextField.border", textFieldBorder);
			table.put("FormattedTextField.border", new EmptyBorder(1, 2, 1, 1));
			table.put("PasswordField.border", textFieldBorder);

			table.put("MenuBarUI", MenuBarUI.class.getName());

			table.put("MenuUI", MenuUI.class.getName());

			table.put("TableHeaderUI", TableHeaderUI.class.getName());

			table.put("Spinner.border", new EtchedBorder());
			table.put("Spinner.arrowButtonBorder", new EtchedBorder());

			table.put("SpinnerUI", SpinnerUI.class.getName());

			table.put("ComboBoxUI", ComboBoxUI.class.getName());
		}
	}

	/**
	 * One shared instance serves every panel, which works because it keeps no per-panel state.
	 */
	public static class PanelUI extends BasicPanelUI {
		private static PanelUI m_panelUI = new PanelUI();
		
		public static ComponentUI createUI(JComponent c) {
			return m_panelUI;
		}
		
		protected void installDefaults(JPanel p) {
			super.installDefaults(p);
			
			// A plain Color rather than a ColorUIResource, so later default-installing passes
			// treat it as set by the application and leave it in place.
			p.setBackground(new Color(202, 209, 186));
		}
	}
	
	/**
	 * Only the top edge of the content border is drawn, because the other three edge painters are
	 * overridden to do nothing.
	 */
	public static class TabbedPaneUI extends MetalTabbedPaneUI {
		public static ComponentUI createUI(JComponent c) {
			return new TabbedPaneUI();
		}

		// Skips painting this content border edge.
		protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		}

		// Skips painting this content border edge.
		protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		}

		// Skips painting this content border edge.
		protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		}
	}
	
	public static class ScrollPaneUI extends MetalScrollPaneUI {
		public static ComponentUI createUI(JComponent c) {
			return new ScrollPaneUI();
		}
		
		/**
		 * The viewport gets the white background, since it is what shows behind a view that does
		 * not fill it.
		 */
		protected void installDefaults(JScrollPane jsp) {
			super.installDefaults(jsp);
			jsp.getViewport().setBackground(Color.WHITE);
		}
	}

	/**
	 * Fills the whole label with its own darker gradient before drawing the text; unlike the other
	 * delegates it does not consult the decorated-style flag, so it paints the gradient in every
	 * style.
	 */
	public static class Caption3DUI extends MetalLabelUI {
		private static Caption3DUI m_labelUI = new Caption3DUI();
		/**
		 * Kept apart from PaintUtilities' caches because those are keyed only by height and would
		 * otherwise hand back gradients built from the lighter colours.
		 */
		private static HashMap m_gradientCache = new HashMap();
		
		private static final Color LIGHT_COLOUR = new Color(160, 160, 160);
		private static final Color CAPTION_COLOUR = new Color(128, 128, 128);
		private static final Color SHADOW_COLOUR = new Color(92, 92, 92);
		
		public static ComponentUI createUI(JComponent c) {
			return m_labelUI;
		}

		public void paint(Graphics g, JComponent c) {
			PaintUtilities.GradientFill(g, PaintUtilities.CalculateFillRect(c),
					LIGHT_COLOUR, CAPTION_COLOUR, SHADOW_COLOUR, m_gradientCache);
			
			super.paint(g, c);
		}
	}

	public static class Panel3DUI extends BasicPanelUI {
		private static Panel3DUI m_panelUI = new Panel3DUI();
		
		public static ComponentUI createUI(JComponent p) {
			return m_panelUI;
		}
		
		public void paint(Graphics g, JComponent c) {	
			// When the decorated style is off, GradientFill returns false and the standard panel
			// painting runs instead.
			if (!PaintUtilities.GradientFill(c, g))
				super.paint(g, c);
		}
	}

	public static class ComboBoxUI extends javax.swing.plaf.metal.MetalComboBoxUI {
		public static Border m_rendererBorder = new EmptyBorder(1, 3, 1, 3);
		
		public static ComponentUI createUI(JComponent c) {
			return new ComboBoxUI();
		}

		/**
		 * An editable combo keeps the border MetalComboBoxButton gives it; a non-editable one gets
		 * an etched border plus 2 pixels of right padding, and both get a 3-pixel right margin.
		 */
		protected JButton createArrowButton() {
			boolean iseditable = comboBox.isEditable();

			JButton button =
				new javax.swing.plaf.metal.MetalComboBoxButton(comboBox, new MetalComboBoxIcon(), iseditable, currentValuePane, listBox);

			if (!iseditable)
				button.setBorder(new CompoundBorder(new EtchedBorder(), new EmptyBorder(0, 0, 0, 2)));

			button.setMargin(new Insets(0, 0, 0, 3));
			
			return button;
		}

		/**
		 * The editor component receives the same border as text fields so an editable combo
		 * matches them; an editor that is not a JComponent is left as built.
		 */
		protected ComboBoxEditor createEditor() {
			ComboBoxEditor comboBoxEditor = super.createEditor();
			
			Component editorComp = comboBoxEditor.getEditorComponent();
			if (editorComp instanceof JComponent)
				((JComponent)editorComp).setBorder(textFieldBorder);

			return comboBoxEditor;
		}

		/**
		 * Every renderer shares the static empty border, padding each list cell 1 pixel top and
		 * bottom and 3 pixels left and right.
		 */
		protected ListCellRenderer createRenderer() {
			return new BasicComboBoxRenderer() {
				{
					setBorder(m_rendererBorder);
				}
			};
		}
	}

	public static class FormattedTextFieldUI extends BasicFormattedTextFieldUI {
		/**
		 * Held because paintBackground receives only a Graphics, yet the gradient size comes from
		 * the component's bounds; createUI makes one instance per component, so the reference is
		 * never shared.
		 */
		private JComponent m_component;
		
		public FormattedTextFieldUI(JComponent c) {
			super();
			m_component = c;
		}
		
		public static ComponentUI createUI(JComponent c) {
			return new FormattedTextFieldUI(c);
		}

		protected void paintBackground(Graphics g) {
			if (!PaintUtilities.GradientFill(m_component, g))
				super.paintBackground(g);
		}
	}
	
	public static class SpinnerUI extends BasicSpinnerUI {
		public static ComponentUI createUI(JComponent c) {
			return new SpinnerUI();
		}

		/**
		 * Returns the first listener that also implements UIResource, which separates listeners
		 * installed by the look and feel from those added by the application; null when there is
		 * none.
		 */
		private UIResource getUIResource(Object[] listeners) {
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] instanceof UIResource)
					return (UIResource)listeners[i];
			}
			
			return null;
		}
		
		// Convert the default button to one that sets a colour scheme, but maintains function
		protected Component createPreviousButton() {
			// Builds the standard button only to borrow its look-and-feel listeners and border,
			// then discards it for a gradient-painted arrow button; createNextButton follows the
			// same steps pointing north.
			JButton ret = null;
			AbstractButton defButton = ((AbstractButton)super.createPreviousButton());

			ret = new ArrowButton(SwingConstants.SOUTH);
			// With focus requests off, a mouse click on the arrow does not request focus for the
			// button.
			ret.setRequestFocusEnabled(false);
			// Reusing the UIResource listeners keeps the spinner's own stepping behaviour on the
			// replacement button.
			ret.addActionListener( (ActionListener) getUIResource(defButton.getActionListeners()) ); 
			ret.addMouseListener( (MouseListener) getUIResource(defButton.getMouseListeners()) ); 
			ret.setBorder(defButton.getBorder());
			
			return ret;
		}

		// Convert the default button to one that sets a colour scheme, but maintains function
		protected Component createNextButton() {
			JButton ret = null;
			AbstractButton defButton = ((AbstractButton)super.createNextButton());

			ret = new ArrowButton(SwingConstants.NORTH);
			ret.setRequestFocusEnabled(false);
			ret.addActionListener( (ActionListener) getUIResource(defButton.getActionListeners()) ); 
			ret.addMouseListener( (MouseListener) getUIResource(defButton.getMouseListeners()) ); 
			ret.setBorder(defButton.getBorder());

			return ret;
		}

		/**
		 * Stores the three edge colours itself because paint draws its own bevel with them.
		 */
		private static class ArrowButton extends BasicArrowButton {
			private Color shadow;
			private Color darkShadow;
			private Color highlight;
		
			public ArrowButton(int direction, Color background,
					Color shadow, Color darkShadow, Color highlight) {
				super(direction, background, shadow, darkShadow, highlight);
				setRequestFocusEnabled(false);
				setDirection(direction);
				setBackground(background);
				this.shadow = shadow;
				this.darkShadow = darkShadow;
				this.highlight = highlight;
			}
		
			public ArrowButton(int direction) {
				this(direction, UIManager.getColor("control"),
						 UIManager.getColor("controlShadow"),
						 UIManager.getColor("controlDkShadow"),
						 UIManager.getColor("controlLtHighlight"));
			}
			
			/**
			 * Paints the face, then a border, then a centred triangle, and restores the Graphics
			 * colour at the end since the same Graphics carries on to later painting.
			 */
			public void paint(Graphics g) {
				int w = getSize().width;
				int h = getSize().height;
				Color origColor = g.getColor();
				boolean isPressed = getModel().isPressed();
				boolean isEnabled = isEnabled();
		
				// A pressed button, or any button when the decorated style is off, gets a flat
				// fill in its background colour; otherwise the gradient covers the area inside a
				// 1-pixel frame.
				if (isPressed || !PaintUtilities.GradientFill(new Rectangle(1, 1, w - 2, h - 2), g)) {
					g.setColor(getBackground());
					g.fillRect(1, 1, w - 2, h - 2);
				}
		
				/// Draw the proper Border
				if ( getBorder() != null && (!(getBorder() instanceof UIResource)) ) 
					paintBorder( g );
				else if (isPressed) {
					// Pressed with no application border: a single shadow-coloured outline
					// replaces the bevel.
					g.setColor(shadow);
					g.drawRect(0, 0, w-1, h-1);
				} else { // Nice little 3-d effect
					// draw outer border along left and top
					g.drawLine( 0, 0, 0, h-1);
					g.drawLine( 1, 0, w-2, 0);
					
					// draw light border along inner left and top
					g.setColor( highlight );
					g.drawLine( 1, 1, 1, h-3);
					g.drawLine( 2, 1, w-3, 1);
					
					// draw shadow along inner bottom and right
					g.setColor( shadow );
					g.drawLine( 1, h-2, w-2, h-2);
					g.drawLine( w-2, 1, w-2, h-3);
					
					// Draw dark border along outer bottom and right
					g.setColor( darkShadow );
					g.drawLine( 0, h-1, w-1, h-1 );
					g.drawLine( w-1, h-1, w-1, 0 );
				}
		
				// Below 5 pixels in either direction there is no room for the triangle, so only
				// the face and frame are drawn.
				if (h < 5 || w < 5) {
					g.setColor(origColor);
					return;
				}
		
				// Shifting the triangle by one pixel while pressed makes it look pushed in; the
				// translation is undone afterwards.
				if (isPressed)
					g.translate(1, 1);

				// The triangle side is a third of the smaller inner dimension, at least 2. For
				// example w = 16, h = 10 gives min(2, 4) = 2, drawn at (7, 4); w = h = 22 gives 6,
				// drawn at (8, 8).
				int size = Math.max(Math.min((h - 4) / 3, (w - 4) / 3), 2);

				paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled); 
		
				if (isPressed)
					g.translate(-1, -1);
		
				g.setColor(origColor);
			}
		}
	}

	public static class TableHeaderUI extends BasicTableHeaderUI {
		public static ComponentUI createUI(JComponent c) {
			return new TableHeaderUI();
		}

		public void paint(Graphics g, JComponent c) {
			// The gradient goes down first and the standard painting draws the header cells over
			// it; a transparent header gets no fill.
			if (c.isOpaque())
				PaintUtilities.GradientFill(c, g);
			
			super.paint(g, c);
		}
	}

	public static class MenuUI extends BasicMenuUI {
		public static ComponentUI createUI(JComponent c) {
			return new MenuUI();
		}

		protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
			// Falls through to the standard background when the item is transparent or the
			// decorated style is off.
			if (menuItem.isOpaque()) {
				if (PaintUtilities.GradientFill(menuItem, g))
					return;
			}

			super.paintBackground(g, menuItem, bgColor);
		}
	}

	public static class MenuBarUI extends BasicMenuBarUI {
		public static ComponentUI createUI(JComponent c) {
			return new MenuBarUI();
		}

		public void paint(Graphics g, JComponent c) {
			if (c.isOpaque())
				PaintUtilities.GradientFill(c, g);
			
			super.paint(g, c);
		}
	}

	public static class ButtonUI extends MetalButtonUI {
		public static final Insets BUTTON_INSETS = new Insets(3, 5, 3, 5);
		public static final int MIN_BUTTON_WIDTH = 60;
		
		/**
		 * One instance serves every button, so no per-button data lives in fields; the only
		 * mutable state is the static recursion flag below.
		 */
		private static ButtonUI m_buttonUI = new ButtonUI();
		
		/**
		 * Gives each plain JButton fixed padding of 3 pixels top and bottom and 5 left and right;
		 * the same Insets object is returned every time.
		 */
		private Border m_border = new MetalBorders.TableHeaderBorder() {
			public Insets getBorderInsets(Component c) {
				return BUTTON_INSETS;
			}
		};

		// Handles recursive calls to getPreferredSize()
		private static boolean m_bInGetPreferredSize = false;
		
		public static ComponentUI createUI(JComponent c) {
			return m_buttonUI;
		}

		public void installDefaults(AbstractButton b) {
			super.installDefaults(b);
			
			// Only exact JButton instances get the border and icon; subclasses and other
			// AbstractButtons keep Metal's defaults.
			if (IsButton(b)) {
				b.setBorder(m_border);

				// The icon is chosen by exact, case-sensitive label text; a button without text
				// gets none.
				if ("OK".equals(b.getText())
						|| "Open".equals(b.getText())
						|| "Yes".equals(b.getText())) {
					b.setIcon(GUIResourceManager.GetIcon("button.ok"));
				} else if ("Cancel".equals(b.getText())
						|| "No".equals(b.getText())) {
					b.setIcon(GUIResourceManager.GetIcon("button.cancel")); 
				}
			}
		}

		/**
		 * Enforces a 60-pixel minimum width, then makes every plain JButton in the same parent as
		 * large as the largest. For example an OK button preferring 45 by 24 becomes 60 by 24, and
		 * beside a Cancel button preferring 72 by 26 both report 72 by 26.
		 */
		public Dimension getPreferredSize(JComponent c) {
			Dimension d = super.getPreferredSize(c);

			if (d.width < MIN_BUTTON_WIDTH)
				d.width = MIN_BUTTON_WIDTH;
			
			// Asking a sibling for its preferred size re-enters this method through the shared
			// instance, so the static flag makes those nested calls return only the sibling's own
			// size and stops endless recursion.
			if (!m_bInGetPreferredSize && IsButton(c) && c.getParent() != null) {
				m_bInGetPreferredSize = true;

				Component[] components = c.getParent().getComponents();
				int maxWidth = d.width;
				int maxHeight = d.height;
				
				for (int i = 0; i < components.length; i++) {
					if (components[i] != c && IsButton(components[i])) {
						Dimension cd = components[i].getPreferredSize();
						int cw = cd.width;
						int ch = cd.height;
						maxWidth = Math.max(maxWidth, cw);
						maxHeight = Math.max(maxHeight, ch);
					}
				}
				
				d = new Dimension(maxWidth, maxHeight);
				
				m_bInGetPreferredSize = false;
			}

			return d;
		}

		public void paint(Graphics g, JComponent c) {
			if (c.isOpaque())
				PaintUtilities.GradientFill(c, g);
			
			super.paint(g, c);
		}

		/**
		 * FloodFill always returns true, so the standard pressed painting runs only for buttons
		 * whose content area is not filled or that are not plain JButtons; the rest get a flat
		 * secondary3 fill.
		 */
		protected void paintButtonPressed(Graphics g, AbstractButton b) {
			if (!b.isContentAreaFilled() || !IsButton(b) || !PaintUtilities.FloodFill(b, g))
				super.paintButtonPressed(g, b);
		}

		protected Color getDisabledTextColor() {
			return super.getDisabledTextColor();
		}
		
		/**
		 * JToggleButton passes the superclass test but fails instanceof JButton, and any class
		 * extending JButton fails the superclass test, so only exact JButton instances qualify.
		 */
		private boolean IsButton(Component component) {
			return
				component.getClass().getSuperclass().equals(AbstractButton.class) &&
				(component instanceof JButton);
		}
	}

	/**
	 * Static helpers shared by the delegates; each fill method returns true when it painted,
	 * letting the caller skip its own background painting.
	 */
	public static class PaintUtilities {
		private static HashMap m_gradientCache = new HashMap();
		private static HashMap m_inverseGradientCache = new HashMap();
		
		private static final Color LIGHT_COLOUR = new Color(235, 235, 235);
		private static final Color SHADOW_COLOUR = new Color(160, 160, 160);

		/**
		 * Evaluated once when this class is first loaded, reading UITheme's static style; that
		 * field must be set by then, and later style or display changes do not reach the fill
		 * methods.
		 */
		private static boolean m_bDecoratedUI =
			(PaintUtilities.IsDecoratedUI());

		// Falls back to 16 bits per pixel if the display mode can't be read.
		public static int GetDisplayBPP() {
			// Any failure reading the default screen's mode, including a headless environment, is
			// printed and treated as 16 bits per pixel.
			try {
				return
					GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
						getDisplayMode().getBitDepth();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			return 16;
		}

		static boolean IsDecoratedUI() {
			return UITheme.CanDisplayExtendedUI() && m_uiStyle.equals(GUIMain.UISTYLE_DECORATED);
		}
		
		/**
		 * A MetalComboBoxButton is filled one pixel narrower than its width; every other component
		 * is filled over its full bounds from the origin.
		 */
		static Rectangle CalculateFillRect(JComponent c) {
			Rectangle r = null;

			if (c instanceof MetalComboBoxButton)
				r = new Rectangle(0, 0, c.getWidth() - 1, c.getHeight());
			else
				r = new Rectangle(0, 0, c.getWidth(), c.getHeight());
			
			return r;
		}
		
		/**
		 * Uses the shared light, secondary3 and shadow palette; when the decorated style is off
		 * nothing is drawn and false tells the caller to paint normally.
		 */
		static boolean GradientFill(JComponent c, Graphics g) {
			if (m_bDecoratedUI) {
				GradientFill(g, PaintUtilities.CalculateFillRect(c),
					LIGHT_COLOUR, secondary3, SHADOW_COLOUR, m_gradientCache);
					
				return true;
			}
	
			return false;
		}

		static boolean GradientFill(Rectangle r, Graphics g) {
			if (m_bDecoratedUI) {
				GradientFill(g, r, LIGHT_COLOUR, secondary3, SHADOW_COLOUR, m_gradientCache);
				return true;
			}
			
			return false;
		}

		/**
		 * Fills regardless of the style flag and always reports success.
		 */
		static boolean FloodFill(JComponent c, Graphics g) {
			Rectangle r = CalculateFillRect(c);
			Color origColor = g.getColor();
			g.setColor(secondary3);
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(origColor);

			return true;
		}
		
		/**
		 * Reverses the gradient so the dark colour is at the top, with its own cache because
		 * cached gradients carry their colours.
		 */
		static boolean InverseGradientFill(Rectangle r, Graphics g) {
			if (m_bDecoratedUI) {
				GradientFill(g, r, SHADOW_COLOUR, secondary3, LIGHT_COLOUR, m_inverseGradientCache);
				return true;
			}
			
			return false;
		}
		
		static boolean InverseGradientFill(JComponent c, Graphics g) {
			if (m_bDecoratedUI) {
				GradientFill(g,
					PaintUtilities.CalculateFillRect(c),
					SHADOW_COLOUR, secondary3, LIGHT_COLOUR, m_inverseGradientCache);

				return true;
			}

			return false;
		}
		
		/**
		 * Draws c1 to c2 over the upper half and c2 to c3 over the lower half, then restores the
		 * original Paint. Cached gradients are keyed only by height, so each cache must be used
		 * with a single colour triple, and the Graphics must be a Graphics2D.
		 */
		static void GradientFill(Graphics g, Rectangle r, Color c1, Color c2, Color c3, HashMap gradientCache) {
			Rectangle topRect = new Rectangle(r.x, r.y, r.width, r.height / 2);
			// The upper half's height is its key: for r.height = 25 the top band is 12 high under
			// key 12, and the bottom band starts 12 down, is 13 high and is stored under key -25,
			// so the two halves never share an entry for heights above zero.
			Integer topHeight = new Integer(topRect.height);
			GradientPaint topGrad = (GradientPaint)gradientCache.get(topHeight);

			if (topGrad == null) {
				topGrad = new GradientPaint(topRect.x, topRect.y, c1, topRect.x, topRect.height, c2);
				gradientCache.put(topHeight, topGrad);
			}

			Graphics2D g2d = (Graphics2D)g;
			Paint origPaint = g2d.getPaint();

			g2d.setPaint(topGrad);
			g2d.fill(topRect);

			Rectangle bottomRect = new Rectangle(r.x, r.y + r.height / 2, r.width, r.height - r.height / 2);
			Integer bottomHeight = new Integer(-r.height);
			GradientPaint bottomGrad = (GradientPaint)gradientCache.get(bottomHeight);

			if (bottomGrad == null) {
				bottomGrad = new GradientPaint(bottomRect.x, bottomRect.y, c2, bottomRect.x, r.y + r.height, c3);
				gradientCache.put(bottomHeight, bottomGrad);
			}
			
			g2d.setPaint(bottomGrad);
			g2d.fill(bottomRect);

			g2d.setPaint(origPaint);
		}
	}
}
