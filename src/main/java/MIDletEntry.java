import app.ui.core.runtime.AppContext;
import app.ui.core.runtime.Widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Application context that adds a bold small menu font, the vibration view and screen-derived size
 * properties on top of the base context.
 */
public class MIDletEntry extends AppContext 
{
	
	protected final Font getFont(final String name) {
		if(name.compareTo("menu") == 0) {
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		else {
			return super.getFont(name);
		}
	}
	
	public final Widget createView(String url) {
		Widget w = null;
		
		if(url.compareTo("vibo.view") == 0) {
			w  = new VibrationView();
		}
		else {
			w = super.createView(url);
		}
		
		return w;
		
	}
	
	public final void initMenuSizes() {
	
		super.initMenuSizes();
		
		//registra a largura (szw-10 ... szw-100) e a altura (szh-10 ... szh-100) 
		//da tela em percentuais como propriedades.
		for(int i = 10; i <= 100; i += 10) { 
			// Integer percentage, rounded down: a width of 176 gives szw-30 = 52.
			setProperty("szw-"+i, ""+((screenWidth * i) / 100), false);
		}

		for(int i = 10; i <= 100; i += 10) { 
			setProperty("szh-"+i, ""+((screenHeight * i) / 100), false);
		}
		
		//medidas do menu calculadas a partir da imagem do menu.
		final Image menuImg = loadImage("/stdmenu_on.png",false);

		// Centres the menu image horizontally, so a 176-wide screen and a 120-wide image give 28.
		setProperty("sz-menu-x", (""+((screenWidth / 2) - (menuImg.getWidth() / 2))), false);
		setProperty("sz-menu-w", ""+(menuImg.getWidth()), false);
		// One pixel taller than the image, and sz-menubottom below is read back from this value,
		// so it must be set first.
		setProperty("sz-menu-h", ""+(menuImg.getHeight() + 1), false);
		setProperty("sz-menubottom", ""+(getIntProperty("sz-menu-h",0)-2), false);

		//centraliza verticalmente três itens de menu abaixo de sz-menu-y.
		setProperty("sz-menu-y", 
			""+(getIntProperty("sz-menu-y",0) + ((screenHeight - getIntProperty("sz-menu-y",0)) - (3 * getIntProperty("sz-menu-h",0))) / 2), false); 
		// Must run after sz-menu-y is updated, since it measures the height from the new value to
		// the bottom edge.
		setProperty("sz-menufull-h", ""+((screenHeight - getIntProperty("sz-menu-y",0)-1)), false);
		
	}
	
}
