/*
 * Gives a sprite enemy behaviour: reading its settings from a stream, shooting projectiles,
 * patrolling between triggers and deciding when to attack a target. Each tick, update counts down
 * its timers and runs Sprite.update, then follows the patrol path and now and then weighs an
 * attack. The attack check uses distance, the flags bits and world line of sight, then calls fire
 * directly for vertical shots or startAction for horizontal ones. fire and update both rate-limit
 * shots through lastThink and thinkInterval, and fire asks tryAction to start the shooting
 * animation before it sets up a sprite taken from GameLevel.projectiles. The static world must be
 * assigned before update reaches its line-of-sight checks.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Defines an enemy or 'NPC' sprite.
 */
public final class Enemy 
	extends Sprite 
{

	/**
	 * General modifier (used to alter chance of enemy behaviors firing).
	 */
	public int aggression = 20;

	/**
	 * Maximum health.
	 */
	public int maxHealth = 100;
	
	/** Remaining shots; negative means unlimited. */
	public byte moveCount = -1;

	/**
	 * While positive, every other collision check is ignored.
	 */
	public int stunTimer = -1;

	/**
	 * Selects the projectile speed in GameLevel.slotLevels and the projectile animation (frame *
	 * 2); fire refuses to shoot while this is negative.
	 */
	public short frame = 0;
	/**
	 * Pairs of x and y shot offsets; the player reads the pair at frame * 2 (6 further on for
	 * variant 3), others read index 0 or index 2 for variant 3.
	 */
	public byte[] frameOffsets;

	/** Minimum level time between two shots. */
	public int thinkInterval = 2000;

	/** The distance within which isNear reports true. */
	public int hitRange = 0x50;

	/** The attack distance the enemy may attempt to seek or fire at target. */
	public int attackRange = 0x14;

	/** Level time of the last shot. */
	public int lastThink;

	/** Attack target. */
  public Enemy target;

	/**
	 * Used along with primary attack action to reflect the active projectile to
	 * be watched.
	 */
	public Sprite projectile;

	/**
	 * Action blocked while non-negative.
	 */
	public int attackDelay = -1;

	/**
	 * Set to 10 by startAction when a shot is made; when it counts down to exactly zero, update
	 * restores savedX and savedY, and while it is positive, update skips path and attack logic.
	 */
	private int recoverTimer;

  /**
   * nextPath is the trigger being approached; when pathTimer runs out it becomes currentPath and
   * Trigger.advance supplies the one after it.
   */
  public Trigger currentPath, nextPath;
  /**
   * pathTimer counts moving ticks until nextPath is reached; thinkCount only grows when a target
   * exists and no path step happened, so an attack is weighed on every fifth such tick.
   */
  private int pathTimer, thinkCount;

	/** Attack direction flags. */
	public int flags = 12;

	/**
	 * Map used for line-of-sight checks.
	 */
	public static TileMap world;
	
	/**
	 * Index of the assigned patrol path trigger (if any).
	 */
	private short spawnIndex = -1;
	/**
	 * Velocity saved by startAction before fire can zero it, restored by update when recoverTimer
	 * ends.
	 */
	private int savedX, savedY;

    /**
     * Loads settings for this Enemy from the provided DataInputStream.
     *
     * @param instream The DataInputStream to read from.
     */
    public final void load(final DataInputStream instream) throws IOException {
        // Count of tagged fields; each is a one-byte tag followed by a value whose width depends
        // on the tag, and a tag with no case reads nothing more before the next tag.
        final int fields = instream.readShort();
        for (int i = 0; i < fields; ++i) {
            final int type = instream.readByte();
            switch (type) {
                case 0: // state
                    state = (byte) instream.readByte();
                    continue;
                case 1: // shot count
                    this.moveCount = (byte) instream.readByte();
                    continue;
                case 3: // flags
                    // readByte is signed, so values read here and in the other byte cases fall in
                    // -128 to 127.
                    this.flags = instream.readByte();
                    continue;
                case 4: // spawn index
                    this.spawnIndex = instream.readShort();
                    continue;
                case 5: // range
                    this.attackRange = instream.readShort();
                    continue;
                case 6: // hit range
                    this.hitRange = instream.readShort();
                    continue;
                case 7: // aggression
                    this.aggression = instream.readByte();
                    continue;
								case 8: // frame
									this.frame = (short) instream.readShort();
									continue;
								case 9: // unused
									instream.readByte();
									continue;
								case 13: // think interval
									// Stored in hundreds of level time; a byte of 15 gives 1500.
									this.thinkInterval = instream.readByte() * 100;
									continue;
								case 15: // unused
									instream.readByte();
									continue;
								case 16: // max health
									this.maxHealth = instream.readByte();
									continue;
								case 18: // frame offsets
									// Length is a short followed by that many bytes; readFully
									// throws EOFException if the stream ends first.
									this.frameOffsets = new byte[ (short) instream.readShort() ];
									instream.readFully( this.frameOffsets );
									continue;
            }
        }

        // The Sprite data follows the tagged block in the stream, so it must be read after the
        // loop.
        super.load( instream );
    }

    public final boolean isNear( int x, int y ) {
    	// A square test with strict bounds: with hitRange 80 a point 79 away on both axes is near,
    	// one 80 away on either axis is not.
    	if ( ( Math.abs( x - this.x ) < this.hitRange ) && ( Math.abs( y - this.y ) < this.hitRange ) ) {
        return true;
      }

    	return false;
    }
    
  /**
   * Primary action callback.
   *
   */
  public final Sprite fire( int direction )
  {
		// Needs shots left (negative means unlimited), more than thinkInterval since the last shot
		// and a non-negative frame; with clock 5000, lastThink 3000 and interval 2000 the gap
		// equals the interval, so no shot.
		if ( ( ( this.moveCount != 0 ) && ( GameLevel.clock - this.lastThink ) > this.thinkInterval ) && ( this.frame >= 0 ) )
		{
			// A null result ends the call before any state changes.
			Sprite acquired = Sprite.acquire( GameLevel.projectiles );

			if ( acquired == null ) {
				return null;
      }

			if ( GameLevel.player != this ) {
				// Stops an enemy and clears its action first, so the shot action below is not
				// refused for an action already running; velocity saved by startAction survives
				// this.
				tryAction( -1 );

        if ( !tryAction( this.variant == 3 ? 4 : 1 ) ) {
        	acquired = null;
				}
			} else {
	      // Player shot animations start at 4 plus frame, 8 further on for variant 3: frame 2 in
	      // variant 3 gives 14.
	      int anim = 4 + this.frame;
	      
	  		if( this.variant == 3 ) {
	  			anim += 8;
	  		}

				if ( !tryAction( anim ) ) {
					acquired = null;
				}				
			} 

			// A refused animation leaves acquired null, so no projectile is set up and null is
			// returned.
			projectile = acquired;
			
			if( projectile == null ) {
				return null;
			}

			projectile.prepare();
			projectile.reset();
			projectile.x = x;
			// The projectile starts at the shooter's position before the shot offsets are added.
			projectile.y = y;

			byte offsetX = 0;
			
			if( frameOffsets != null ) {
				int offsetIndex = 0;

  			if( this == GameLevel.player )
  			{
  				// Frame 1 in variant 3 gives index 2 + 6 = 8, reading bytes 8 and 9.
  				offsetIndex = (frame << 1);

  				if( this.variant == 3 ) {
  					offsetIndex += 6;
  				}

  				offsetX = frameOffsets[offsetIndex];

  				projectile.y += frameOffsets[offsetIndex+1];
  			} else
  			{
  				if( this.variant == 3 ) {
  					offsetIndex += 2;
  				}
  				
  				offsetX = frameOffsets[offsetIndex];

  				projectile.y += frameOffsets[offsetIndex+1];
  			}
  			// The x offset is added when facing direction 1 and mirrored otherwise.
  			if( direction == 1 ) {
  				projectile.x +=  offsetX;
  			} else {
  				projectile.x -=  offsetX;
  			}
			}

			// Only directions 1 and 3 set a horizontal speed here; the 0 and 2 used by update
			// leave velX unset by this method.
			if ( direction == 1 ) {
        projectile.velX = GameLevel.slotLevels[this.frame];
      } else if ( direction == 3 ) {
        projectile.velX = -GameLevel.slotLevels[this.frame];
      }

			projectile.velY = 0;
      projectile.setAnimation( this.frame << 1, false );
			projectile.owner = this;
      projectile.timer = 0;

      // Both fire and update measure the shot interval from this time.
      lastThink = GameLevel.clock;
      // A negative count means unlimited shots and is left as it is.
      if ( this.moveCount > 0 ) {
        --this.moveCount;
      }
      return projectile;
    } else {
      return null;
    }
  }

	public final boolean isActive() {
		// State 0 marks an inactive enemy; any other state is active.
		if ( this.state == 0 ) {
			return false;
		}

		return true;
	}

	public final void update() {
		if( !alive ) {
			return;
		}

		// Counts down every live tick; tryAction refuses new actions while it is still
		// non-negative.
		--attackDelay;

		// Only the step that reaches exactly zero restores movement, so the timer keeps falling
		// below zero until startAction sets it to 10 again.
		if( --recoverTimer == 0 ) {
			velX = savedX;
			velY = savedY;
			pendingAction = -1;
		}
		
		super.update();

		// While recovering from a horizontal shot, no path or attack logic runs.
		if( this.recoverTimer > 0 ) {
			return;
		}

		if( this.isActive() ) {
			boolean thinkState = false;

			// The path timer only runs while moving, so a stopped enemy keeps its place in the
			// patrol.
			if( this.nextPath != null && ( this.velX != 0 || this.velY != 0 ) ) {
				if( --this.pathTimer == 0 ) {
					this.currentPath = this.nextPath;
					// thinkState set here skips the attack decision on the tick a trigger is
					// reached.
					this.nextPath = this.nextPath.advance( this, this.currentPath );
					thinkState = true;
				}
			}
			
      if (this.target != null && thinkState == false && thinkCount++ % 5 == 0 && ( GameLevel.clock - this.lastThink) > this.thinkInterval) {
				// With more than four animations, the sign of a random int picks variant 0 or 3
				// about equally.
				if( this.animations.length > 4 ) {
					if( Sprite.random.nextInt() > 0 ) {
						this.variant = 0;
					} else
					{
						this.variant = 3;
					}
				}
				
			 	byte offsetY = 0;
			 	int offsetIndex = 0;

				if( this.variant == 3 ) {
					offsetIndex += 2;
				}
				
				// The y offset of the chosen variant's first offset pair sets the aim height; this
				// reads frameOffsets with no null check.
				offsetY = frameOffsets[offsetIndex+1];
			 	
        final int targetY = y + offsetY;
        int dirX = target.x - x;
        int dirY = target.y - targetY;
				final int tx = Math.abs( dirX );
				final int ty = Math.abs( dirY );
				// Rises as the target nears: attackRange 20 at distance 5 gives (15 * 100) / 20 +
				// 20 = 95, at distance 20 gives 20.
				final int chance = (( attackRange - Math.max( tx, ty ) ) * 100) / attackRange + 20;

        // Falls back to a vertical attack when no horizontal flag (8 or 4) is set, the target is
        // out of horizontal range, or the vertical gap is at least twice the target's height.
        if ( ( ( this.flags & 8 ) == 0 && ( this.flags & 4 ) == 0 ) || tx >= this.attackRange || ty >= ( ( target.upperExtent() + target.lowerExtent() ) << 1 ) ) {
          // The roll succeeds when a value in 0 to 99 is below aggression / 2 + chance / 2;
          // aggression 20 with chance 95 gives 10 + 47 = 57, about 57 in 100.
          if ( ( ( this.flags & 1 ) != 0 || ( this.flags & 2 ) != 0 ) && ty < this.attackRange && tx < ( ( target.leftExtent() + target.rightExtent() ) << 1 ) && ( Math.abs( Sprite.random.nextInt() % 0x64 ) < ( ( aggression >> 1 ) + ( chance >> 1 ) ) ) ) {
					// Flag 2 covers targets at or past the aim height on y; other cases try flag
					// 1. A shot happens only when lineOfSight returns 0.
					if ( ( this.flags & 2 ) != 0 && dirY >= 0 ) {
            if ( world.lineOfSight( x, ( targetY + upperExtent() + 6 ), x, target.y, true ) == 0 ) {
						fire( 2 );
						return;
					}
				} else if ( ( this.flags & 1 ) != 0 ) {
            if ( world.lineOfSight( x, target.y, x, ( targetY - lowerExtent() - 6 ), true ) == 0 ) {
							fire( 0 );
						}
          }
          }
        } else if ( Math.abs( Sprite.random.nextInt() % 0x64 ) < ( ( aggression >> 1 ) + ( chance >> 1 ) ) ) {
          // Flag 8 covers targets at or beyond x; otherwise flag 4 is tried, also when flag 8 is
          // set but the target lies the other way.
          if ( ( this.flags & 8 ) != 0 && dirX >= 0 ) {
            if ( world.lineOfSight( x + leftExtent() + 6, targetY, target.x, targetY, true ) == 0 ) {
              // startAction, unlike the direct fire calls above, saves velocity and starts the
              // recover timer.
              startAction( 1 );
              return;
            }
          } else if ( ( this.flags & 4 ) != 0 ) {
            if ( world.lineOfSight( target.x, targetY, x - rightExtent() - 6, targetY, true ) == 0 ) {
                startAction( 3 );
                return;
            }
          }
        }
      }
    }
  }

    public final boolean tryAction( int actionid ) {
			boolean attackBit;

			// Primary and alternate attack ids differ by owner: 15 and 16 for the player, 2 and 3
			// for others.
			attackBit = ( this == GameLevel.player && ( actionid == 15 ) ) || ( this != GameLevel.player && ( actionid == 2 ) );
    	
			boolean altAttackBit;
			
    	altAttackBit =  ( this == GameLevel.player && ( actionid == 16 ) ) || ( this != GameLevel.player && ( actionid == 3 ) );

    	// A running primary attack blocks every request except the alternate attack; a running
    	// alternate attack blocks all, including the stop request.
    	if( ( ( this == GameLevel.player && activeAction == 15 ) && !altAttackBit ) || (  this != GameLevel.player && activeAction == 2 && !altAttackBit)
    	|| ( this == GameLevel.player && activeAction == 16 ) || (  this != GameLevel.player && activeAction == 3 ))
    	{
       	return false;
			}

			// Action -1 stops the sprite and is not held back by attackDelay.
			if ( actionid == -1 ) {
				velX = velY = 0;
				activeAction = -1;
				grabbedBy = null;

				return true;
			} else if ( this.attackDelay >= 0 ) {
				return false;
			} else
			{
				// The attack sound plays before the animation check, so it sounds even if that
				// animation is missing.
				if(attackBit )
				{
					if (  ( this == (Sprite)GameLevel.player ) ) {
						GMIDlet.playSound( 4 );	
					}
					else {
						GMIDlet.playSound( 10 );
					}
				}
				
				if ( this.animations[ actionid ] == null ) {
					return false;
				} else {
					// A non-attack action cannot replace a running one, and the player's primary
					// attack needs variant 0 or 3.
					if ( ( ( this.activeAction >= 0 ) && !attackBit && !altAttackBit ) || ( attackBit && ( this == GameLevel.player ) && ( this.variant != 0 ) && ( this.variant != 3 ) ) ) {
						return false;
					}
					
					// The player keeps its watched projectile for actions 4 to 6 and 12 to 14, and
					// others only for actions 1 and 4.
					if ( this.projectile != null ) {
            if( ( this == (Sprite)GameLevel.player ) && ( actionid != 4 && actionid != 5 && actionid != 6
										&& actionid != 12 && actionid != 13 && actionid != 14 ) ) {
            		this.projectile.release();
          		this.projectile = null;
          	} else if ( this != (Sprite)GameLevel.player && actionid != 1 && actionid != 4 ) {
            	this.projectile.release();
          		this.projectile = null;
          	}
					}

      		setAnimation( actionid, false );

      		// Action 16 adds a sound on top of the one played for attacks above.
      		if( actionid == 16 ) {
      			if( GameLevel.player == this ) {
      				GMIDlet.playSound( 6 );
      			}
      			else {
	      			GMIDlet.playSound( 7 );
	      		}
      		}   

      		return true;
      	}
      }
    }

    /**
     * Determines sprite bound collision.
     *
     * @param targetX
     * @param targetY
     */
    public final boolean checkCollision( int targetX, int targetY )
    {
    	// Dead or non-solid enemies never collide.
    	if( !alive || !solid ) {
    		return false;
			}
    	
			if( this.stunTimer > 0 ) {
      	// While stunned, each check counts down and every second one is ignored: from 4 the checks
      	// at 3 and 1 run, those at 2 and 0 return false.
      	--this.stunTimer;

			 	if( this.stunTimer % 2 == 0 ) {
			 		return false;
      	}
      }
    	
			final boolean check = super.checkCollision( targetX, targetY );
			
			return check;
    }

    /**
     * Starts new primary action.
     */
    public final void startAction( int actionid )
    {
    	// The action is only queued when it differs from the current one.
    	if( this.currentAction != actionid ) {
				pendingAction = actionid;
			}
    	// Saved before fire, whose tryAction(-1) zeroes an enemy's velocity, so update can restore
    	// it when recoverTimer reaches zero.
    	savedX = velX;
			savedY = velY;
    	
    	// The recover pause only starts when a shot was made.
    	if( fire( actionid ) != null ) {
    		recoverTimer = 10;
    	}
    }

    /**
     * Sets the path-following Enemy time until reaching the next path trigger.
     * 
     * @param path The trigger to reach.
     * @param dir The movement direction.
     * @param speed The movement speed.
     */
    public final void setPathTime( final Trigger path, final int dir, final int speed ) {
      // determine destination path
    	int dirX = Sprite.dirX( dir );
        if ( dirX != 0 ) {
        	// Ticks are distance divided by the step per tick: path.x 100, x 40, speed 3 and dirX
        	// 1 give 20. speed must be non-zero, and dirY must be non-zero when dirX is zero.
        	this.pathTimer = Math.abs( ( path.x - x ) / ( speed * dirX ) );
      } else {
    	  this.pathTimer = Math.abs( ( path.y - y ) / ( speed * Sprite.dirY( dir ) ) );
      }
    }
    
    public final void setPath( Trigger[] paths ) {
    		this.reset();
    		
    		if( paths != null ) {
    		
    		// Places the enemy one unit before its spawn trigger moving towards it, with pathTimer
    		// 1, so the next moving update reaches it and asks it for the following trigger.
    		if ( this.spawnIndex >= 0 ) {
          this.nextPath = paths[ this.spawnIndex ];
          this.pathTimer = 1;
          x = this.nextPath.x - 1;
          y = this.nextPath.y;
        this.velX = 1;
      }
    		}
  }
}
