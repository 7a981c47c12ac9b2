/*
 * Gives a sprite hit points, ammunition, waypoint walking and a simple firing routine. load reads
 * tagged fields before handing the stream to Sprite. Each update counts down the timers and
 * restores saved velocity after an attack pause. It steps along waypoints when moveTicks runs out,
 * and on every fifth eligible tick rolls whether to fire at target. shoot takes an inactive sprite
 * from GameEngine.shots, places it using the offsets pairs and gives it speed from slotSpeeds.
 * applySequence decides which animation changes are allowed, for both firing and hits.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Creature extends Sprite {
    public int health = 100;
    public int viewRange = 20;
    public int accuracy = 20;
    /**
     * Half the side of the square that isWithin tests. With reach 80, a point 79 away on both axes
     * is inside and one 80 away is not.
     */
    public int reach = 80;
    public int aggroRange = 70;
    
    /**
     * Defaults to -1, so shooting is unlimited until load sets a count.
     */
    public byte ammo = -1;
    public int blinkFrames = -1, lastShotTime;
    /**
     * Indexes the offsets pair, slotSpeeds, the child's sequence (activeSlot << 1) and the
     * player's firing state.
     */
    public short activeSlot = 0;
    public byte[] offsets;
    
    public int shotDelay = 2000;
    /**
     * Counts down on every update. While it is zero or more, applySequence refuses every state
     * except -1.
     */
    public int actionTimer = -1;
    public Creature target;
    public Sprite spawned;
    
    public Waypoint currentNode, nextNode;
    /**
     * Moving updates left before nextNode becomes currentNode. Set by setTravelTime and startPath.
     */
    private int moveTicks;
    private int tickCount;
    /**
     * Bit 1 allows shoot(0), bit 2 shoot(2), bit 4 an attack toward direction 3 and bit 8 toward
     * direction 1. The default 12 gives only the two sideways attacks.
     */
    public int abilities = 12;
    
    /**
     * Shared by every creature for the checkLine tests in update, so it must be set before any
     * creature with a target updates.
     */
    public static TileMap tileMap;

    /**
     * Set to 10 by a successful startAttack. The restore in update fires only on the decrement
     * that reaches exactly 0, and after that the value goes negative.
     */
    private int recoverTimer;
    /**
     * -1 means startPath places the creature nowhere.
     */
    private short firstWaypoint = -1;
    private int savedVelocityX, savedVelocityY;
    
    /**
     * Reads a short count, then that many tag and value records. A tag not listed reads no value
     * bytes. Sprite's load must follow because it reads the rest of the stream.
     */
    public void load(DataInputStream in) throws IOException {
        for (int i = in.readShort()-1; i >= 0; i--) {
            switch (in.readByte()) {
                case 0: lives = in.readByte(); break;
                case 18: offsets = new byte[in.readShort()]; in.readFully(offsets); break;
                case 3: abilities = in.readByte(); break;
                case 4: firstWaypoint = in.readShort(); break;
                case 1: ammo = in.readByte(); break;
                case 5: viewRange = in.readShort(); break;
                case 6: reach = in.readShort(); break;
                case 7: accuracy = in.readByte(); break;
                case 8: activeSlot = in.readShort(); break;
                case 9: aggroRange = in.readByte(); break;
                // Stored times 100, so a byte of 5 gives a shotDelay of 500.
                case 13: shotDelay = in.readByte() * 100; break;
                case 15: state = in.readByte(); break;
                case 16: health = in.readByte(); break;
            }
        }
        
        super.load(in);
    }
	
    public boolean isWithin(int px, int py) { return Math.abs(px-x) < reach && Math.abs(py-y) < reach; }

    /* Spawns a child sprite moving in the given direction */
    public Sprite shoot(int dir)
    {
        // Spawning needs ammo nonzero, shotDelay elapsed since the last spawn and activeSlot
        // >= 0, since activeSlot indexes offsets and slotSpeeds.
        if (ammo == 0
                || GameEngine.currentTime - lastShotTime <= shotDelay
                || activeSlot < 0) return null;
        
        // When the pool has no free sprite, nothing fires and lastShotTime and ammo stay as they
        // were.
        Sprite child = Sprite.findInactive(GameEngine.shots);
        if (child == null) return null;
        
        if (GameEngine.player != this) {
            // Clears velocity and the current sequence first, because applySequence refuses a
            // normal state while another sequence runs. The velocity stays zeroed even if the next
            // call fails.
            applySequence(-1);
            
            if (!applySequence(moveState == 3 ? 4 : 1)) {
                child = null;
            }
        }
        else {
            int state = 4;
            if (moveState == 3) state = 12;
            if (!applySequence(state + activeSlot)) child = null;
        }
        spawned = child;
        if (spawned == null) return null;
        
        spawned.activate();
        spawned.reset();
        
        spawned.x = x; spawned.y = y;
        
        if (offsets != null) {
            byte offsetX = 0;
            if (this == GameEngine.player) {
                // The player reads offset pair activeSlot, shifted three pairs for moveState 3.
                // Example: activeSlot 2 with moveState 3 reads offsets[10] and offsets[11].
                int offsetIndex = activeSlot << 1;
                if (moveState == 3) offsetIndex += 6;
                offsetX = offsets[offsetIndex];
                spawned.y += offsets[offsetIndex+1];
            }
            else {
                int offsetIndex = 0;
                if (moveState == 3) offsetIndex += 2;
                offsetX = offsets[offsetIndex];
                spawned.y += offsets[offsetIndex+1];
            }
            if (dir == 1) spawned.x += offsetX; else spawned.x -= offsetX; //offset x - direction dependent
        }
        
        // Only directions 1 and 3 set velocityX here, so children fired with dir 0 or 2 keep the
        // velocityX left by reset.
        if (dir == 1) { spawned.velocityX = GameEngine.slotSpeeds[activeSlot]; }
        else if (dir == 3) { spawned.velocityX = -GameEngine.slotSpeeds[activeSlot]; }

        spawned.velocityY = 0;
        spawned.setSequence(activeSlot << 1, false);
        // Records the creature that fired, on the child.
        spawned.tag = this;
        spawned.age = 0;
        
        lastShotTime = GameEngine.currentTime;
        // ammo counts down once per spawn, so a positive value limits how many children are
        // produced. A negative value means no limit and is left as it is.
        if (ammo > 0) ammo--;
        
        return spawned;
    }
	
    /**
     * Any nonzero lives, including negative values, counts as alive.
     */
    public boolean isAlive() { return lives != 0; }
	
    public void update() {
        if (!active) return;

        actionTimer--;
        
        if (--recoverTimer == 0) {
            velocityX = savedVelocityX;
            velocityY = savedVelocityY;
            forcedDirection = -1;
        }
        super.update();
        
        // While recovering from an attack, for nine updates after startAttack, the creature
        // neither walks nor aims.
        if (recoverTimer > 0) return;
        
        if (isAlive()) {
            boolean walking = false;
            // moveTicks counts down only while the creature has velocity.
            if (nextNode != null && (velocityX != 0 || velocityY != 0) && --moveTicks == 0) {
                currentNode = nextNode;
                nextNode = nextNode.chooseNext(this, currentNode);
                walking = true;
            }
            
            // tickCount advances only when a target exists and no waypoint was just reached.
            // Aiming is then tried on counts 0, 5, 10 and so on.
            if (target != null && !walking && tickCount++ % 5 == 0) {
                if (GameEngine.currentTime-lastShotTime > shotDelay) {
                    // Creatures with more than four sequences pick moveState 0 or 3 at random, which
                    // also selects the offsets pair read below.
                    if (sequences.length > 4) { moveState = random.nextInt() > 0 ? 0 : 3; }
                    
                    int offsetIndex = 0;
                    if (moveState == 3) offsetIndex += 2;
                    
                    // Needs offsets with at least two entries, or four when moveState is 3.
                    int centerY = y + offsets[offsetIndex+1];
                    int dx = target.x-x, dy = target.y-centerY;
                    int distX = Math.abs(dx), distY = Math.abs(dy);
                    
                    // Closer targets score higher. With viewRange 20 and the larger distance 5,
                    // this gives 100*15/20+20 = 95. With accuracy 20 the roll below then passes
                    // when a value in 0..99 is under 10+47 = 57.
                    int likelihood = 100 * (viewRange-Math.max(distX, distY)) / (viewRange) + 20;
                    
                    // Sideways attacks need bit 4 or 8, a horizontal distance under viewRange and
                    // a vertical distance under twice the target's height. Otherwise a vertical
                    // shot is considered.
                    if (((abilities & 8) == 0 && (abilities & 4) == 0)
                            || distX >= viewRange
                            || distY >= (target.getTopExtent() + target.getBottomExtent())<<1)
                    {
                        if (((abilities & 1) != 0 || (abilities & 2) != 0)
                                && distY < viewRange
                                && distX < (target.getLeftExtent() + target.getRightExtent())<<1
                                && Math.abs(random.nextInt() % 100) < (accuracy >> 1) + (likelihood >> 1))
                        {
                            // Vertical shots call shoot directly, so velocity is not saved and no
                            // recovery pause follows.
                            if ((abilities & 2) != 0 && dy >= 0) {
                                if (tileMap.checkLine(x, centerY+getTopExtent()+6, x, target.y, true) == 0)
                                    shoot(2);
                            }
                            else if ((abilities & 1) != 0
                                    && tileMap.checkLine(x, target.y, x, centerY-getBottomExtent()-6, true) == 0)
                                shoot(0);
                        }
                    }
                    else if (Math.abs(random.nextInt() % 100) < (accuracy >> 1) + (likelihood >> 1)) {
                        // A target at dx >= 0 is attacked toward direction 1 when bit 8 is set.
                        // The checkLine test starts 6 beyond the creature's own extent.
                        if ((abilities & 8) != 0 && dx >= 0) {
                            if (tileMap.checkLine(x+getLeftExtent()+6, centerY, target.x, centerY, true) == 0)
                                startAttack(1);
                        }
                        else if ((abilities & 4) != 0
                                && tileMap.checkLine(target.x, centerY, x-getRightExtent()-6, centerY, true) == 0)
                                    startAttack(3);
                    }
                }
            }
        }
    }
	
    public boolean applySequence(int state) {
        // The player uses states 15 for a hit and 16 for death. Other creatures use 2 and 3.
        boolean hitState = this == GameEngine.player && state == 15 || this != GameEngine.player && state == 2;
        boolean deathState = this == GameEngine.player && state == 16 || this != GameEngine.player && state == 3;
        
        // A running hit sequence can be replaced only by death, and a running death sequence by
        // nothing, not even -1.
        if ((this == GameEngine.player && sequenceIndex == 15 && !deathState)
                || (this != GameEngine.player && sequenceIndex == 2 && !deathState)
                || (this == GameEngine.player && sequenceIndex == 16)
                || (this != GameEngine.player && sequenceIndex == 3)) return false;
        
        if (state == -1) {
            velocityX = 0;
            velocityY = 0;
            sequenceIndex = -1;
            sequence = null;
            
            return true;
        }
        else if (actionTimer >= 0) return false;
        
        // The hit sound plays before the checks below, so it sounds even when the sequence is then
        // refused.
        if (hitState) {
            if (GameEngine.player == this) GMIDlet.playSound(4);
            else GMIDlet.playSound(10);
        }
        
        if (sequences[state] == null) return false;
        // A running sequence blocks normal states. For the player, a hit is also refused unless
        // moveState is 0 or 3.
        if ((sequenceIndex >= 0 && !hitState && !deathState) || (hitState && this == GameEngine.player && moveState != 0 && moveState != 3)) return false;
        
        // The spawned child survives only the states that spawn it. For the player those are 4..6
        // and 12..14, which are 4 or 12 plus activeSlot.
        if (spawned != null) {
            if (this == GameEngine.player && state != 4 && state != 5 && state != 6
                    && state != 12 && state != 13 && state != 14) {
                spawned.deactivate();
                spawned = null;
            }
            else if (this != GameEngine.player && state != 1 && state != 4) {
                spawned.deactivate();
                spawned = null;
            }
        }
        setSequence(state, false);
        // State 16 plays sound 6 for the player and 7 for any other creature.
        if (state == 16) { GMIDlet.playSound(this == GameEngine.player ? 6 : 7); }
        return true;
    }
    
    public boolean draw(int x, int y) {
        if (active && visible) {
            // While blinkFrames counts down the creature blinks. From 4 it draws at 3, skips at 2,
            // draws at 1, skips at 0.
            if (blinkFrames > 0 && --blinkFrames % 2 == 0) return false;
            return super.draw(x, y);
        }
        else return false;
    }
    
    /**
     * Saves velocity before shoot, because shoot zeroes it for non-player creatures. If shoot
     * fails, forcedDirection stays set and no recovery timer starts.
     */
    public void startAttack(int dir) {
        if (direction != dir) { forcedDirection = dir; }
        
        savedVelocityX = velocityX;
        savedVelocityY = velocityY;
        if (shoot(dir) != null) { recoverTimer = 10; }
    }
    
    /**
     * Ticks are the distance on the moving axis divided by the per-tick step, truncated. Example:
     * x 10, waypoint.x 50, speed 4 and a horizontal sign of 1 give 40/4 = 10.
     */
    public void setTravelTime(Waypoint waypoint, int dir, int speed) {
        int directionX = Sprite.horizontalSign(dir);
        if (directionX != 0) moveTicks = Math.abs((waypoint.x-x) / (speed * directionX));
        else {
            int directionY = Sprite.verticalSign(dir);
            moveTicks = Math.abs((waypoint.y-y) / (speed * directionY));
        }
    }
    
    public void startPath(Waypoint[] waypoints) {
        // When waypoints is null or firstWaypoint is negative, only this reset happens.
        reset();

        if (waypoints != null && firstWaypoint >= 0) {
            nextNode = waypoints[firstWaypoint];
            moveTicks = 1;
            // The creature starts one pixel short with velocityX 1 and moveTicks 1. Its first
            // moving update therefore makes this waypoint current and asks it for the next one.
            x = nextNode.x-1; y = nextNode.y;
            velocityX = 1;
        }
    }
}
