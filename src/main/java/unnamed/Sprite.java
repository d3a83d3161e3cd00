/*
 * Animates and draws a sprite whose data lives in a SpriteSheet held in a static pool, shared by
 * every sprite built with the same pool id. An animation is a range of frame entries, and each
 * entry names a sequence and a duration. A sequence is a run of four-value records (box id, center
 * x, center y, type) that draw renders as image regions or shapes, offset by the sprite position.
 * advance moves the offset when a frame's time is up, and playInterrupt plays one animation
 * through before returning to the previous one. countEvents and getEventBounds read the type 15
 * records of the current sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

	// sprite data shared by all sprites, indexed by pool id
	private static SpriteSheet[] pool;

	// reused result of getEventBounds: x, y, width, height
	private int[] eventBounds = new int[4];

	private int frame;

	/**
	 * Position within the current animation, from 0 to frameCount - 1.
	 */
	private int offset;

	private int frameCount;

	private int previousFrame;

	/**
	 * Set once advance steps onto the last frame of the animation.
	 */
	private boolean finished = false;

	private long lastTime;

	private int sequence;

	private int posX;

	private int posY;

	private int p_index;

	private boolean interrupting;

	public Sprite(int idPool, String sourceImage, String sourceSprites, int x, int y, int poolLength) {
		loadSprite(idPool, sourceImage, sourceSprites, poolLength);
		posX = x;
		this.posY = y;

	}

	public Sprite(int idPool, String sourceImage, String sourceSprites, int poolLength) {
		loadSprite(idPool, sourceImage, sourceSprites, poolLength);

	}

	/**
	 * Creates the pool with poolLength on first use and grows it to idPool + 1 when a later id
	 * lies past its end. A sheet is loaded only into an empty entry, so sprites sharing an id
	 * share one sheet and later source arguments are ignored.
	 */
	private void loadSprite(int idPool, String sourceImage, String sourceSprites, int poolLength) {
		if (pool == null) {
			pool = new SpriteSheet[poolLength];
		} else if (idPool >= pool.length) {
			System.out.println("id de pool mayor al permitido.. se expande el pool de datos.. evitarlo por favor");
			SpriteSheet[] expanded = new SpriteSheet[idPool + 1];
			for (int i = 0; i < pool.length; i++) {
				expanded[i] = pool[i];
			}
			pool = expanded;

		}
		try {
			p_index = idPool;
			if (pool[p_index] == null) {
				pool[p_index] = SpriteSheet.load(sourceImage, sourceSprites);

			}
		} catch (Exception e) {
			System.out.println("error al tratar de crear data de sprites");
			e.printStackTrace();
		}
	}

	public final void setFrame(int idFrame) {
		// animationRanges holds an inclusive start and end entry per animation, so start 4 and end
		// 7 give frameCount 4.
		if (idFrame >= 0 && idFrame < pool[p_index].animationRanges.length >>> 1) {
			frame = idFrame;
			int index = frame << 1;
			frameCount = pool[p_index].animationRanges[index + 1] - pool[p_index].animationRanges[index] + 1;
			setOffset(0);
			finished = false;

		}

	}

	public final int getFrame() {
		return frame;

	}

	public final void setOffset(int offset) {
		this.offset = offset;
		lastTime = Main.GameCanvas.currentTime;
		// frames holds four values per frame entry; the first is the sequence id, the second the
		// duration read by advance.
		int index1 = pool[p_index].animationRanges[frame << 1] + this.offset;
		sequence = pool[p_index].frames[index1 << 2];
	}

	public final int countEvents() {
		int eventsCount = 0;
		// sequenceRanges gives a start and an exclusive end into sequences, which is walked four
		// values per record.
		int index1 = pool[p_index].sequenceRanges[sequence << 1];
		int index2 = pool[p_index].sequenceRanges[(sequence << 1) + 1];
		while (index1 < index2) {
			// skip box id and center
			index1 += 3;
			byte type = (byte) pool[p_index].sequences[index1++];
			if (type == 15) {
				eventsCount++;

			}

		}
		return eventsCount;
	}

	/**
	 * Returns the idEvent-th type 15 record, counting from 0, as its center x and y plus its
	 * hitBoxes width and height, or null if there are fewer events. Each call refills the same
	 * array.
	 */
	public final int[] getEventBounds(int idEvent) {
		int eventsCount = -1;
		int index1 = pool[p_index].sequenceRanges[sequence << 1];
		int index2 = pool[p_index].sequenceRanges[(sequence << 1) + 1];
		while (index1 < index2) {
			short idBox = pool[p_index].sequences[index1++];
			short centerX = pool[p_index].sequences[index1++];
			short centerY = pool[p_index].sequences[index1++];
			byte type = (byte) pool[p_index].sequences[index1++];
			if (type == 15) {
				eventsCount++;
				if (eventsCount == idEvent) {
					int index = idBox << 1;
					eventBounds[2] = pool[p_index].hitBoxes[index];
					eventBounds[3] = pool[p_index].hitBoxes[index + 1];
					eventBounds[0] = centerX;
					eventBounds[1] = centerY;
					return eventBounds;

				}

			}

		}
		return null;
	}

	public final void advance() {
		// An interrupt returns to its previous animation on the first call after it reaches its
		// last frame, before that frame's duration is checked.
		if (interrupting && finished) {
			interrupting = false;
			setFrame(previousFrame);

		}
		int index  = pool[p_index].animationRanges[frame << 1] + offset;
		int duration  = pool[p_index].frames[(index  << 2) + 1];
		long ct = Main.GameCanvas.currentTime - lastTime;
		// Durations count hundreds of time units, so a duration of 3 holds the frame for 300
		// units.
		if ((ct / 100) < duration) {
			return;

		}
		lastTime = Main.GameCanvas.currentTime;
		// With 4 frames, stepping from offset 2 to 3 sets finished, and offset 3 then wraps to 0.
		if (offset >= frameCount - 2) {
			finished = true;

		}
		if (offset >= frameCount - 1) {
			setOffset(0);

		} else {
			setOffset(offset + 1);

		}
	}

	public final void playInterrupt(int idFrame) {
		if (idFrame >= 0 && idFrame < pool[p_index].animationRanges.length >>> 1) {
			interrupting = true;
			previousFrame = frame;
			setFrame(idFrame);

		}

	}

	public final boolean isInterrupting() {
		return interrupting;

	}

	public final void draw(Graphics g) {
		if (pool[p_index].sheetImage == null) {
			System.out.println("no hay imagenes cargadas para esta sprite: " + pool[p_index].imagePath);
			return;
		}
		int index1 = pool[p_index].sequenceRanges[sequence << 1];
		int index2 = pool[p_index].sequenceRanges[(sequence << 1) + 1];
		while (index1 < index2) {
			short idBox = pool[p_index].sequences[index1++];
			short centerX = pool[p_index].sequences[index1++];
			short centerY = pool[p_index].sequences[index1++];
			byte type = (byte) pool[p_index].sequences[index1++];
			// even types are image regions, odd types are primitive shapes
			if ((type & 1) == 0) {
				// Bits 1 and 2 of an even type pick the transform: 1 mirrors, 2 rotates 180
				// degrees, and 0 or 3 draw as is. Anchor 0 places the top left corner.
				byte transform = (byte) (type & 7);
				byte direction = (byte) (transform >> 1);
				int index = idBox << 2;
				short x = pool[p_index].imageRegions[index++];
				short y = pool[p_index].imageRegions[index++];
				short w = pool[p_index].imageRegions[index++];
				short h = pool[p_index].imageRegions[index];
				int trans = 0;
				int drawX = centerX + posX;
				int drawY = centerY + posY;
				if (direction == 1) {
					trans = 2;

				} else if (direction == 2) {
					trans = 3;

				}
				g.drawRegion(pool[p_index].sheetImage, x, y, w, h, trans, drawX, drawY, 0);
				continue;

			}
			// Arcs take five values: width, height, start angle, arc angle and color; type 3
			// fills.
			if (type == 1 || type == 3) {
				int index = idBox * 5;
				int width = pool[p_index].arcs[index];
				int height = pool[p_index].arcs[index + 1];
				int startAngle = pool[p_index].arcs[index + 2];
				int arcAngle = pool[p_index].arcs[index + 3];
				int color  = pool[p_index].arcs[index + 4];
				boolean fill = type == 3;
				g.setColor(color);
				int drawX = centerX + posX;
				int drawY = centerY + posY;
				if (fill) {
					g.fillArc(drawX, drawY, width, height, startAngle, arcAngle);

				} else {
					g.drawArc(drawX, drawY, width, height, startAngle, arcAngle);

				}
				continue;

			}
			// A line runs from the record's center to its stored end point, both offset by the
			// sprite position.
			if (type == 5) {
				int index   = idBox * 3;
				int x1      = pool[p_index].lines[index];
				int y1      = pool[p_index].lines[index + 1];
				g.setColor(pool[p_index].lines[index + 2]);
				int drawX1 = centerX + posX;
				int drawY1 = centerY + posY;
				int drawX2 = x1 + posX;
				int drawy2 = y1 + posY;
				g.drawLine(drawX1, drawY1, drawX2, drawy2);
				continue;

			}
			if (type == 7 || type == 9) {
				int index   = idBox * 3;
				int width = pool[p_index].rects[index];
				int height = pool[p_index].rects[index + 1];
				int color   = pool[p_index].rects[index + 2];
				boolean fill = type == 9;
				g.setColor(color);
				int drawX = centerX + posX;
				int drawY = centerY + posY;
				if (fill) {
					g.fillRect(drawX, drawY, width, height);

				} else {
					g.drawRect(drawX, drawY, width, height);

				}
				continue;

			}
			// Type 15 event records match no branch, so they are never drawn.
			if (type == 11 || type == 13) {
				int index = idBox * 5;
				int width = pool[p_index].roundRects[index];
				int height = pool[p_index].roundRects[index + 1];
				int arcWidth = pool[p_index].roundRects[index + 2];
				int arcHeight = pool[p_index].roundRects[index + 3];
				int color  = pool[p_index].roundRects[index + 4];
				boolean fill = type == 13;
				g.setColor(color);
				int drawX = centerX + posX;
				int drawY = centerY + posY;
				if (fill) {
					g.fillRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);

				} else {
					g.drawRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);

				}
				continue;

			}

		}
	}

	public final int[] getPosition() {
		// Builds a new array on each call, so changing it does not move the sprite.
		int[] pos = {posX, posY};
		return pos;

	}

	public final void setPosition(int x, int y) {
		posX = x;
		this.posY = y;

	}

	public final void translate(int x, int y) {
		posX = posX + x;
		posY = posY + y;

	}

	public final void reset() {
		pool[p_index].loadImage();

	}

	public final void unload() {
		// Clears the entry for every sprite sharing this pool id, and the next sprite built with
		// that id loads the sheet again.
		pool[p_index] = null;

	}

}
