/*
 * Node in a graph of waypoints that steers sprites. load reads the node's position, its neighbour
 * indices into the static waypoints array, and optional tagged weights. chooseNext places a sprite
 * on the node, scores each neighbour and starts the sprite moving toward the best one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Waypoint {
	public static Waypoint[] waypoints;

	public int x;
	public int y;
	private Waypoint lastChosen;
	private short[] neighbourIds;
	public Sprite target;
	public int distanceWeight = 20;
	public int randomWeight = 80;
	private static final Random random = new Random(System.currentTimeMillis());

	public final void load(DataInputStream in) throws IOException {
		this.x = in.readShort();
		this.y = in.readShort();
		this.neighbourIds = new short[in.readShort()];
		for (short i = 0; i < neighbourIds.length; i++) {
			neighbourIds[i] = in.readShort();
		}
		for (short i = in.readShort(); --i >= 0;)
		switch (in.readByte()) {
			case 1: randomWeight = in.readByte(); break;
			case 0: distanceWeight = in.readByte(); break;
		}
	}

	/**
	 * When a Creature's isWithin accepts the target, a neighbour facing the target scores
	 * distanceWeight times 100, and each 8-direction step away costs 25 of that. Every neighbour
	 * also adds randomWeight times 0 to 99, halved for the last chosen and the previous waypoint.
	 * With no neighbours, null is returned.
	 */
	public final Waypoint chooseNext(Sprite sprite, Waypoint previousWp) {
		sprite.x = this.x;
		sprite.y = this.y;
		Waypoint next = null;
		int bestScore = -1;
		boolean targeting = false;
		if (target != null)
			targeting = sprite instanceof Creature && ((Creature)sprite).isWithin(target.x, target.y);
		int dir = 0, bestDir = 0, value, currentDir = 0;
		if (targeting) {
			currentDir = Sprite.directionOf(target.x - x, target.y - y);
		}
		for (int i = neighbourIds.length - 1; i >= 0; i--) {
			value = 0;
			Waypoint wp = waypoints[neighbourIds[i]];
			dir = Sprite.directionOf(wp.x - x, wp.y - y);
			if (targeting) {
				int dirDist = Math.abs(currentDir - dir);
				if (dirDist > 4) {
					dirDist = 8 - dirDist;
				}
				value += distanceWeight * (100 - ((100 * dirDist) / 4));// bearing
			}
			if (wp != lastChosen && wp != previousWp) {
				value += randomWeight * (Math.abs(random.nextInt() % 100));
			} else {
				value += randomWeight * Math.abs(random.nextInt() % 100) / 2;// half weight when revisiting
			}
			if (value > bestScore) {
				bestScore = value;
				next = wp;
				bestDir = dir;
			}
		}
		lastChosen = next;
		sprite.setMovement(bestDir, 0, sprite.maxSpeed);
		if (sprite instanceof Creature)
			((Creature)sprite).setTravelTime(next, bestDir, sprite.maxSpeed);
		return next;
	}
}
