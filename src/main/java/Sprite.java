/*
 * Game object that plays scripted movement and animation sequences, draws its current frame from a
 * shared image atlas, and answers box-collision queries. loadGraphics fills the frames, atlas and
 * sequences. load builds a placed instance by copying a prototype from spriteTypes through
 * copyFrom and then applying per-instance properties, and copyFrom also records which image
 * resources loadResources must open. Each tick, update runs the base and overlay sequence arrays
 * through advanceSequence, which sets velocity and variant, and then moves the sprite. draw turns
 * the variant's frame and the facing from computeDirection into clipped atlas blits, and all
 * sprites share the static clip rectangle and movement bounds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Sprite {
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * One array per sequence: a 9-entry header and then its steps. The first three header entries
	 * are playback state that changes while the sequence runs.
	 */
	public short[][] sequences;
	/**
	 * Base sequence being played; its steps may change velocity and variant.
	 */
	public short[] sequence;
	public short[] overlaySequence; // position, ticks left, repetition, numRepetitions, type,
								// flags, deltaX, deltaY, endVariant, then the steps
	public int variant;
	/**
	 * Facing code 0 to 3 from computeDirection: 0 and 2 for negative and positive y velocity, 3
	 * and 1 for negative and positive x velocity.
	 */
	public int direction;
	/**
	 * When 0 or more, overrides the facing computed from velocity; -1 means none.
	 */
	public int forcedDirection = -1;
	public int x;
	public int y;
	public int velocityX;
	public int velocityY;
	public int startVelocityX = 0;
	public int startVelocityY = 0;
	public int maxSpeed = 2;
	/**
	 * Ticks after activation before the sprite hides and deactivates; 0 or less never expires.
	 */
	public int timeout = -1;
	public int age = 0;
	public boolean visible = true;
	public Object tag;
	public short startX;
	public short startY;
	public int points = 100;
	public byte lives = 1;
	public int state = 0;

	/**
	 * Screen rectangle shared by all sprites; draw cuts every piece to it.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public boolean active = false;
	public int activatedAt;
	public int typeIndex;

	/**
	 * Exclusive world bounds used by updateAll; the defaults set no limit.
	 */
	public static int boundsMinX = -Integer.MAX_VALUE;
	public static int boundsMinY = -Integer.MAX_VALUE;
	public static int boundsMaxX = Integer.MAX_VALUE;
	public static int boundsMaxY = Integer.MAX_VALUE;
	public int moveState;

	public byte[][] frameData; // per variant: type, left, top, right, bottom + 1,
									// then {atlas index, x, y} repeated
	public byte[] atlas; // {x, y, width, height} repeated
	private int imageId;

	/**
	 * Index of the base sequence last started by setSequence, reset to -1 when a sequence ends.
	 */
	public int sequenceIndex = -1;

	public int instanceCount = 0;

	/**
	 * Image resource ids registered by copyFrom; only the first resourceCount are in use, and
	 * loadResources opens each of them.
	 */
	public static byte[] resourceIds;
	public static int resourceCount;
	public static int resourceOffset;

	public static Sprite[] spriteTypes;

	/**
	 * The resource name subtracts resourceOffset from the registered id, undoing the offset that
	 * loadGraphics adds to imageId, while readSprite gets the full id.
	 */
	public static void loadResources() throws IOException {
		for (int i = 0; i < resourceCount; i++) {
			DataInputStream in = new DataInputStream(GameEngine.instance.getClass()
					.getResourceAsStream("/s" + (resourceIds[i] - resourceOffset)));
			GMIDlet.readSprite(in, resourceIds[i]);
			in.close();
			in = null;
		}
	}

	public Sprite() {
	}

	public Sprite(Sprite copyOf) {
		copyFrom(copyOf);
	}

	/**
	 * Reads a type index and copies that prototype, then a count of tagged properties. Each tag
	 * byte selects which value follows, and an unknown tag reads nothing more.
	 */
	public void load(DataInputStream in) throws IOException {
		typeIndex = in.readByte();
		copyFrom(spriteTypes[typeIndex]);
		for (short i = in.readShort(); --i >= 0;)
			switch (in.readByte()) {
				case 1 -> startX = in.readShort(); // x-coord
				case 2 -> startY = in.readShort(); // y-coord
				case 3 -> startVelocityX = in.readByte(); // xspeed
				case 4 -> startVelocityY = in.readByte(); // yspeed
				case 8 -> maxSpeed = in.readByte(); // maxspeed
				// Points are stored in hundredths: a byte of 3 gives 300.
				case 9 -> points = in.readByte() * 100; // points
				case 5 -> setVisible(in.readBoolean()); // invisible
				case 0 -> timeout = in.readShort(); // timeout
			}
		// Raises maxSpeed to the larger start velocity, so a start x velocity of 3 with maxSpeed 2
		// gives 3 and setVelocity won't clamp below it.
		maxSpeed = Math.max(maxSpeed, Math.max(startVelocityX, startVelocityY));
	}

	/**
	 * Reads the image id, the atlas of 4-byte slices, and each variant's 5-byte header with its
	 * 3-byte placements; the placement count itself isn't stored, because the array length holds
	 * it.
	 */
	public void loadGraphics(DataInputStream in) throws IOException {
		imageId = in.readByte() + resourceOffset;
		atlas = new byte[in.readByte() * 4]; // byte cnt
		in.readFully(atlas);
		byte[] frameHeader = new byte[5];
		frameData = new byte[in.readByte()][];
		byte frameEntryCount;
		int frameSize, frameIdx;
		for (int i = 0; i < frameData.length; i++) {
			in.readFully(frameHeader);
			frameEntryCount = in.readByte();
			frameData[i] = new byte[5 + (frameSize = (frameEntryCount * 3))];
			System.arraycopy(frameHeader, 0, frameData[i], 0, 5);
			in.readFully(frameData[i], 5, frameSize);
		}

		frameHeader = null;

		short[] sequence;
		byte seq_len;
		sequences = new short[in.readShort()][];
		for (int i = 0; i < sequences.length; i++) {
			// For each sequence the stream gives type, repetition count and flags bytes, then the
			// step count and the steps as shorts.
			seq_len = in.readByte();
			frameIdx = in.readByte();
			int flags = in.readByte();
			// Entries 6 to 8 stay 0 until precomputeSequence writes them.
			sequence = new short[9 + in.readShort()];
			sequence[0] = -1; // stopped
			sequence[1] = -1;
			sequence[3] /* repetitions */ = (short) frameIdx;
			sequence[4] /* type */ = seq_len;
			sequence[5] /* flags */ = (short) flags;
			for (int j = 9; j < sequence.length; j++)
				sequence[j] = in.readShort();
			sequences[i] = sequence;
		}
	}

	public void activate() {
		active = true;
		activatedAt = 0;
		age = 0;
	}

	public void deactivate() {
		active = false;
	}

	/**
	 * Inclusive overlap test of the boxes around both positions, so boxes that only touch collide,
	 * such as a right edge at 10 against a left edge at 10.
	 */
	public boolean collidesWith(Sprite other) {
		if (x + getRightExtent() >= other.x - other.getLeftExtent()
				&& x - getLeftExtent() <= other.x + other.getRightExtent()
				&& y + getBottomExtent() >= other.y - other.getTopExtent()
				&& y - getTopExtent() <= other.y + other.getBottomExtent()) {
			return true;
		}
		return false;
	}

	public boolean containsPoint(int px, int py) {
		if (x + getRightExtent() >= px && x - getLeftExtent() <= px
				&& y + getBottomExtent() >= py && y - getTopExtent() <= py) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when at least one piece of the frame lands inside the clip rectangle. The
	 * facing is recomputed and stored first, because it picks both the rotation argument and the
	 * mirroring of piece offsets.
	 */
	public boolean draw(int mapOffsetX, int mapOffsetY) {
		if (!active || !visible)
			return false;
		boolean intersects = false;
		final int ax = mapOffsetX + x;
		final int ay = mapOffsetY + y;
		direction = computeDirection();
		int atlasIdx;
		int ax0, ay0, atx, aty, aix, aiy;int rotation = 0;
		byte[] frame = frameData[variant];
		byte slotsType = frame[0];

		// Any facing and frame-type pair not listed here passes rotation 0.
		switch (direction) {
			case 1:
				if (slotsType == 4) {
					rotation = 270;
				}
				break;
			case 2:
				if (slotsType == 3) {
					rotation = 16384;
					break;
				}
				if (slotsType == 4) {
					rotation = 180;
				}
				break;
			case 3:
				if (slotsType == 2) {
					rotation = 8192;
					break;
				}
				if (slotsType == 4) {
					rotation = 90;
				}
				break;
		}
		// Each placement is three bytes: the atlas slice index, then the x and y offset from the
		// sprite's position.
		for (int i = 5; i < frame.length; i += 3) {// places
			ax0 = frame[i + 1];// screen coord values
			ay0 = frame[i + 2];
			atlasIdx = frame[i + 0] << 2; // atlas idx
			// Slice coordinates are read unsigned so they reach 255; sizes stay signed.
			atx = toUnsigned(atlas[atlasIdx + 0]);// slice x, y
			aty = toUnsigned(atlas[atlasIdx + 1]);
			aix = atlas[atlasIdx + 2]; // atlas x-size
			aiy = atlas[atlasIdx + 3]; // atlas y-size

			// For these frame types, facing 2 mirrors a piece vertically and facing 3 mirrors it
			// horizontally about the position, so a piece at x offset 2 and 5 wide moves to -7.
			if (slotsType == 2 || slotsType == 3 || slotsType == 4 || slotsType == 8)
				switch (direction) {

					case 2: // flip vertical
						ay0 = -ay0 - aiy;
						break;

					case 3: // flip horizontal
						ax0 = -ax0 - aix;
						break;

				}
			// Clips to the shared rectangle and moves the atlas source by the amount cut off. With
			// the sprite at screen x 100, offset -5 and clipX 98, drawing starts at 98 and the
			// source at slice x plus 3.
			int ax1 = Math.max(ax + ax0, clipX);
			int ax2 = Math.min(ax + ax0 + aix, clipX + clipWidth);
			int ay1 = Math.max(ay + ay0 , clipY);
			int ay2 = Math.min(ay + ay0 + aiy, clipY + clipHeight);
			if (ax2 <= ax1 || ay2 <= ay1) {
				continue;
			}
			GMIDlet.drawSpriteRegion(imageId, ax1, ay1, atx + ax1 - ax - ax0, aty + ay1 - ay - ay0, ax2 - ax1,
					ay2- ay1, rotation);
			intersects = true;
		}
		return intersects;
	}

	/**
	 * Picks the facing from velocity by frame type. Type 3 faces only 0 or 2, type 2 only 1 or 3,
	 * and type 4 takes the larger velocity axis, with ties going vertical. Other types keep the
	 * current facing, and zero velocity keeps a valid one. Only a forced direction is written to
	 * the field here.
	 */
	public int computeDirection() {
		if (forcedDirection >= 0)
			return direction = forcedDirection;
		int direction = this.direction;
		byte slotType = frameData[variant][0];
		if (slotType == 3) {
			if (velocityY != 0)
				direction = velocityY >= 0 ? 2 : 0;
			else if (direction != 2 && direction != 0)
				direction = 0;
		} else
		if (slotType == 2) {
			if (velocityX != 0)
				direction = velocityX >= 0 ? 1 : 3;
			else if (direction != 1 && direction != 3)
				direction = 3;
		} else if (slotType == 4) {
			if (Math.abs(velocityY) >= Math.abs(velocityX)) {
				if (velocityY != 0) {
					direction = velocityY >= 0 ? 2 : 0;
				}
			} else if (velocityX != 0) {
				direction = velocityX >= 0 ? 1 : 3;
			}
		}
		return direction;
	}

	public void update() {
		if (!active)
			return;
		// Sequences advance before the move, so velocity set by a step applies in the same tick.
		advanceSequence(sequence);
		advanceSequence(overlaySequence);
		x += velocityX;
		y += velocityY;
		age++;
		// With timeout 3, the fourth update after activate makes age 4 and ends the sprite.
		if (timeout > 0 && age > timeout) {
			setVisible(false);
			deactivate();
		}
	}

	/**
	 * Restarts the stored array in place, which discards its earlier playback state. With ticks
	 * left at 0, the next advanceSequence reads the first step at once.
	 */
	public void setSequence(int idx, boolean overlay) {
		short[] started = sequences[idx];
		started[0] = 9;// start at the first step
		started[2] = started[1] = 0;
		if (overlay) {
			overlaySequence = started;
		} else {
			sequence = started;
			sequenceIndex = idx;// only the base sequence records its index
		}
	}

	public static boolean isRunning(short[] sS) {
		return sS != null && sS[0] > 0;
	}

	/**
	 * Runs one tick. It counts down the current step and, each time the count passes below zero,
	 * reads steps until one has time left, so a step with time t lasts t + 1 ticks. A step holds
	 * time, dX and dY, plus a variant when type bit 0x10 is set; type 4 steps hold only a variant
	 * and last one tick.
	 */
	public void advanceSequence(short[] S) {
		if (S == null || S[0] <= 0)
			return;
		while (--S[1] == -1) {
			if (S[0] == S.length) {
				// A repetition count of 0 or less repeats forever.
				if (++S[2] < S[3] || S[3] <= 0) {
					// repeat from the first step
					S[0] = 9;
					// For other types the first step is read again in this same tick, for types 2
					// and 3 on the next tick.
					if (S[4] != 2 && S[4] != 3)
						S[1] = 0;
					else
						S[1] = 1;
					continue;
				}
				// stop
				S[0] = 0;
				// Flag bits choose what happens at the end: 2 hides, 4 deactivates, 8 notifies the
				// engine, 0x10 stops the overlay.
				if ((S[5] & 2) > 0)
					setVisible(false);
				if ((S[5] & 4) > 0)
					deactivate();
				if ((S[5] & 8) > 0)
					GameEngine.instance.onSequenceEnd(this);
				if ((S[5] & 0x10) > 0)
					stopSequence(overlaySequence);

				// If setSequence restarted this array during the calls above, its position is back
				// at 9 and reading goes on in this tick.
				if (S[0] == 0) {
					sequenceIndex = -1;
					return;
				}
			}

			if (S[4] != 4) {
				S[1] = S[S[0]++]; // time
			} else {
				S[1] = 1;
			}
			int dX = 0, dY = 0;
			if (S[4] != 4) {
				dX = S[S[0]++];
				dY = S[S[0]++];
			}
			if ((S[4] & 0x10) > 0 || S[4] == 4)
				variant = S[S[0]++];
			// Horizontal-only frames facing 3 mirror the step's x movement.
			if (frameData[variant][0] == 2) {
				if (computeDirection() == 3) {
					dX = -dX;
				}
			}
			// Low type bits 0 set the velocity and 1 add to it; other types leave velocity alone.
			switch (S[4] & 0xf) {
				case 0 -> { // instant
					velocityX = dX;
					velocityY = dY;
				}
				case 1 -> { // relative
					velocityX += dX;
					velocityY += dY;
				}
			}
		}
	}

	/**
	 * Walks every step once to predict where the sequence leaves the sprite. It writes the net
	 * shift into entries 6 and 7 and the last variant read, or -1, into entry 8. Position and
	 * velocity are tracked in locals, but types 2 and 3 call setVelocity, which changes the
	 * sprite's velocity, and they also change the repetition counter and the next step's time.
	 */
	public void precomputeSequence(int sequence) {
		short[] sS = sequences[sequence];
		int pos = 9, vx = velocityX, vy = velocityY, x = this.x, y = this.y, speed;
		short res = -1;
		// dt is reset to 0 before every test, so the test always holds and the loop ends only when
		// pos reaches the end of the array.
		for (int dt = 0; --dt == -1 && pos != sS.length; dt = 0) {
			if (sS[4] != 4) {
				dt = sS[pos++]; // time
			} else {
				dt = 1;
			}
			switch (sS[4] & 0xf) {
				case 1 -> {
					vx += sS[pos++];
					vy += sS[pos++];
				}
				case 0 -> { // instant
					vx = sS[pos++];
					vy = sS[pos++];
				}
				// Speeds toward the target go through setVelocity, so they are capped at maxSpeed.
				// Type 2 measures from the next step's coordinates, and past the end of the array
				// the next step is the first one.
				case 2, 3 -> {
					if (sS[4] == 2) {
						x = sS[pos++];
						y = sS[pos++];
					}

					int nextPos = pos + 3;
					if ((sS[4] & 0x10) > 0) {
						nextPos++;
					}
					// On the last step the repetition counter advances; with no repeats left the
					// predicted velocity becomes 0 and no target is set.
					if (nextPos == sS.length) {
						if (++sS[2] >= sS[3] && sS[3] > 0) {
							vx = vy = 0;
							nextPos = -1;
						} else {
							nextPos = 9;
						}
					}
					if (nextPos >= 0) {
						int targetX = sS[pos++], targetY = sS[pos++];
						if (sS[4] == 2) {
							targetX = sS[nextPos + 1] - targetX;
							targetY = sS[nextPos + 2] - targetY;
						}
						setVelocity(targetX, targetY);
						if (velocityX != 0) {
							// Ticks to reach the target at the velocity just set: distance 20 at
							// speed 2 gives 10, written as the next step's time.
							speed = targetX / velocityX;
						} else {
							speed = targetY / velocityY;
						}
						sS[nextPos] = (short) (sS[pos] + speed);
					}
				}
			}
			if ((sS[4] & 0x10) > 0 || sS[4] == 4) {
				res = sS[pos++];
			}
			x += vx * dt;
			y += vy * dt;
		}
		sS[6] = (short) (x - this.x);
		sS[7] = (short) (y - this.y);
		sS[8] = res;
	}

	/**
	 * Asks the tile map about the position and variant the sequence would end in: it applies the
	 * precomputed shift and end variant for the call and undoes both afterwards. Without
	 * precomputeSequence the entries are 0, so the test uses the current position and variant 0.
	 */
	public int testSequence(int sequence, TileMap tilemap) {
		short[] S = sequences[sequence];
		int prevVar = variant;
		if (S[8] >= 0) variant = S[8];
		// Mirroring follows the old variant's type, but the facing is computed with the new
		// variant set.
		boolean flip = frameData[prevVar][0] == 2 && computeDirection() == 3;
		if (flip) {
			x -= S[6];
		} else {
			x += S[6];
		}
		y += S[7];
		// ^ shift applied!
		int res = tilemap.checkCollision(this, true);
		variant = prevVar;
		if (flip) {
			x += S[6];
		} else {
			x -= S[6];
		}
		y -= S[7];
		return res;
	}

	/**
	 * -1 marks a sequence as stopped, like 0, because isRunning needs a position above 0.
	 */
	public static final void stopSequence(short[] s) {
		if (s != null)
			s[0] = -1;
	}

	public static final boolean hasSequence(short[] s) {
		return isRunning(s);
	}

	/**
	 * Clamps each axis separately to plus or minus maxSpeed. For example, (5, -7) with maxSpeed 2
	 * gives (2, -2), so a clamped velocity can point another way than requested.
	 */
	public void setVelocity(int dx, int dy) {
		this.velocityX = dx;
		if (velocityX > maxSpeed) {
			velocityX = maxSpeed;
		} else if (velocityX < -maxSpeed) {
			velocityX = -maxSpeed;
		}
		this.velocityY = dy;
		if (velocityY > maxSpeed) {
			velocityY = maxSpeed;
		} else if (velocityY < -maxSpeed) {
			velocityY = -maxSpeed;
		}
	}

	/**
	 * Both sequence positions go to 0, which isRunning and advanceSequence treat as stopped.
	 */
	public void reset() {
		x = startX;
		y = startY;
		velocityX = startVelocityX;
		velocityY = startVelocityY;
		if (sequence != null) {
			sequence[0] = 0;
			sequence[1] = 0;
		}
		if (overlaySequence != null) {
			overlaySequence[0] = 0;
			overlaySequence[1] = 0;
		}
		forcedDirection = -1;
		// Recomputed from the start velocity now that the override is cleared.
		direction = computeDirection();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns the highest-index sprite that is both inactive and hidden, or null when there is
	 * none.
	 */
	public static Sprite findInactive(Sprite[] sprites) {
		Sprite s;
		int i = sprites.length - 1;
		for (; i >= 0; i--) {
			s = sprites[i];
			if (!s.active && !s.visible) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Draws from the last index down, so index 0 is drawn last.
	 */
	public static void drawAll(Sprite[] actors, int cameraX, int cameraY) {
		Sprite actor;
		for (int i = actors.length - 1; i >= 0; i--) {
			actor = actors[i];
			actor.draw(cameraX, cameraY);
		}
	}

	public static void updateAll(Sprite[] actors, TileMap map) {
		Sprite actor;

		for (int i = actors.length - 1; i >= 0; i--) {
			actor = actors[i];
			if (actor.visible && actor.active) {
				// Bounds are exclusive; leaving them, or a nonzero result from map.checkCollision, hides and
				// deactivates the actor.
				if (actor.x > boundsMinX && actor.x < boundsMaxX &&
						actor.y > boundsMinY && actor.y < boundsMaxY) {
					// The collision check sees the position before this tick's move; a null map
					// skips it.
					if (map == null || map.checkCollision(actor, true) == 0) {
						actor.update();
					} else {
						actor.setVisible(false);
						actor.deactivate();
					}
				} else {
					actor.setVisible(false);
					actor.deactivate();
				}
			}
		}
	}

	/**
	 * Sets each axis to the direction code's sign times the maxSpeed argument, so code 2 gives
	 * (maxSpeed, 0) and diagonals move at that speed on both axes.
	 */
	public void setMovement(int direction, int strafeSpeed, int maxSpeed) {
		velocityX = horizontalSign(direction) * maxSpeed;
		velocityY = verticalSign(direction) * maxSpeed;
	}

	/**
	 * Converts a delta into an 8-direction code: 0 for -y, 1 for +x -y, 2 for +x, 3 for +x +y, 4
	 * for +y, 5 for -x +y, 6 for -x and 7 for -x -y, or -1 for no delta. These codes differ from
	 * the 0 to 3 facings of computeDirection.
	 */
	public static int directionOf(int dx, int dY) {
		if (dx == 0 && dY == 0) {
			return -1;
		} else {
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dY);
			// Drops an axis smaller than half the other, so (10, 3) gives 2, while (10, 6) keeps
			// both axes and gives 3.
			if (absDx < absDy >> 1) {
				dx = 0;
			}

			if (absDy < absDx >> 1) {
				dY = 0;
			}

			if (dx == 0) {
				return dY < 0 ? 0 : 4;
			} else if (dx > 0) {
				if (dY < 0) {
					return 1;
				} else {
					return dY == 0 ? 2 : 3;
				}
			} else if (dY > 0) {
				return 5;
			} else {
				return dY == 0 ? 6 : 7;
			}
		}
	}

	/**
	 * x sign of a directionOf code; values outside 0 to 7 give -1.
	 */
	public static int horizontalSign(int direction) {
		switch (direction) {
			case 0:
			case 4:
				return 0;
			case 1:
			case 2:
			case 3:
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * y sign of a directionOf code; values outside 0 to 7 give 1.
	 */
	public static int verticalSign(int direction) {
		switch (direction) {
			case 0:
			case 1:
			case 7:
				return -1;
			case 2:
			case 6:
				return 0;
			default:
				return 1;
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Facing 3, forced or computed, swaps left and right so the box mirrors with the image. A
	 * variant past the end prints a message and gives 0.
	 */
	public int getLeftExtent() {
		if (variant >= frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + variant);
			return 0;
		}
		return (forcedDirection == -1 ? direction : forcedDirection) == 3 ? frameData[variant][3] : frameData[variant][1];
	}

	public int getTopExtent() {
		if (variant >= frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + variant);
			return 0;
		}
		return frameData[variant][2];
	}

	public int getRightExtent() {
		if (variant >= frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + variant);
			return 0;
		}
		return (forcedDirection == -1 ? direction : forcedDirection) == 3 ? frameData[variant][1] : frameData[variant][3];
	}

	public int getBottomExtent() {
		if (variant >= frameData.length) {
			System.out.println("ASSERT: spatne zvolena varianta " + variant);
			return 0;
		}
		// The header stores bottom plus one.
		return frameData[variant][4] - 1;
	}

	public static int toUnsigned(byte b) {
		return b < 0 ? b + 256 : b;
	}

	/**
	 * Shares frame and atlas arrays with the prototype. The first copy of a type also shares the
	 * sequences and registers the image ids from imageId up to the next type's imageId, or up to
	 * resourceIds.length plus resourceOffset for the last type, unless imageId is already
	 * registered. Later copies get their own sequence arrays, since each array carries playback
	 * state.
	 */
	public void copyFrom(Sprite other) {
		this.typeIndex = other.typeIndex;
		this.imageId = other.imageId;
		this.frameData = other.frameData;
		this.atlas = other.atlas;
		this.visible = other.visible;
		this.x = other.x;
		this.y = other.y;
		this.velocityX = other.velocityX;
		this.velocityY = other.velocityY;
		this.startX = other.startX;
		this.startY = other.startY;
		this.startVelocityX = other.startVelocityX;
		this.startVelocityY = other.startVelocityY;
		this.maxSpeed = other.maxSpeed;
		this.points = other.points;
		this.timeout = other.timeout;
		// The count is kept on the spriteTypes entry for this type.
		this.instanceCount = ++spriteTypes[this.typeIndex].instanceCount;
		if (instanceCount <= 1) {
			// first instance shares the sequences and registers its images for loading
			this.sequences = other.sequences;
			int maxIdx = imageId + 1;
			for (int i = 0; i < resourceCount; i++)
				if (imageId == resourceIds[i]) {
					maxIdx = 0;
					break;
				}
			if (maxIdx > 0) {

				if (typeIndex >= spriteTypes.length - 1)
					maxIdx = resourceIds.length + resourceOffset;
				else
					maxIdx = spriteTypes[typeIndex + 1].imageId;
				for (byte i = (byte) imageId; i < maxIdx; i++) {
					resourceIds[resourceCount++] = i;
				}
			}
		} else {
			this.sequences = new short[other.sequences.length][];
			for (int i = 0; i < this.sequences.length; i++) {
				this.sequences[i] = new short[other.sequences[i].length];
				System.arraycopy(other.sequences[i], 0, this.sequences[i], 0, this.sequences[i].length);
			}
		}
	}
}
