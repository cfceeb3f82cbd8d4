import javax.microedition.lcdui.Graphics;

/** The scroll arrows: sprite frame 68, bobbing by a pixel or two as animate is called. */
public final class Arrows
{
	private int phase;

	public void reset()
	{
		phase = 0;
	}

	public void animate()
	{
		phase = (phase + 1) % 6;
	}

	public void update()
	{
		animate();
	}

	/** dir 2 points up and moves up, 0 points down and moves down. */
	public void draw(Graphics g, int x, int y, int dir)
	{
		int shift = phase < 3 ? phase : 6 - phase;
		GameCanvas.sprites.drawFrame( g, 68, x, dir == 2 ? y - shift - 6 : y + shift, 0 );
	}
}
