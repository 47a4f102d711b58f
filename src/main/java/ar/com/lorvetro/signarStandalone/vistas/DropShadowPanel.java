package ar.com.lorvetro.signarStandalone.vistas;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel transparente que pinta una sombra del ancho dado alrededor de su borde.
 */
public class DropShadowPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final int pixels;

	public DropShadowPanel(int pixels) {
		this.pixels = pixels;
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Cada anillo, de afuera hacia adentro, es un poco mas oscuro.
		for (int i = 0; i < pixels; i++) {
			g.setColor(new Color(0, 0, 0, (i + 1) * 60 / pixels));
			g.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
		}
	}
}
