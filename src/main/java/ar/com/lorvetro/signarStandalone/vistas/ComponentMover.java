/*
 * Lets a window be dragged by one of its components. It registers as both mouse and motion
 * listener, keeps the press point and moves the window by each drag's offset from that point.
 */
package ar.com.lorvetro.signarStandalone.vistas;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Permite arrastrar una ventana sin decoracion tomandola desde el componente dado.
 */
public class ComponentMover extends MouseAdapter {

	private final Window ventana;
	private Point inicio;

	public ComponentMover(Window ventana, Component componente) {
		this.ventana = ventana;
		componente.addMouseListener(this);
		componente.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		inicio = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (inicio != null) {
			Point ubicacion = ventana.getLocation();
			// The component moves along with the window, so the press point stays valid. For
			// example, with the window at x=100, a press at x=10 and a drag event at x=14 move the
			// window to x=104.
			ventana.setLocation(ubicacion.x + e.getX() - inicio.x, ubicacion.y + e.getY() - inicio.y);
		}
	}
}
