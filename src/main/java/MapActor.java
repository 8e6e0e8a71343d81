/*
 * Runs one map actor per frame: the human-controlled player, a rule-driven enemy, or the boss
 * built when kind is 7 or more. update picks an action bitmask (keys for role 0, decideAction for
 * other actors, scripted logic for the boss, or a walk home when carried), turns it into velocity,
 * calls move, then passes it to animate. animate runs the weapon cycle of states 0 to 3 and fires
 * through consumeShot and spawnShot, and paint draws the player HUD and the weapon or effect
 * sprites. Static fields hold boss timers, the ruleFlags scratch array and tile ids, and all
 * actors share them.
 */
import javax.microedition.lcdui.Graphics;

public class MapActor extends Entity {
	/**
	 * paint returns before drawing muzzle or weapon frames when this is false; for kind 5
	 * decideAction sets it only while moveState is 2.
	 */
	public boolean weaponShown = true;
	/**
	 * When set, decideAction looks for the nearest actor in the same list; an actor picked as a
	 * rival has this cleared so that only one of the pair searches.
	 */
	public boolean canSwitchTarget = true;
	public boolean flagged;
	public boolean attacking;
	public boolean hasTarget;
	public boolean chasing;
	public boolean carried;
	public boolean hasSpread = true;
	public boolean loopsAnim;
	public boolean animPaused;
	public byte kind;
	public byte mode;
	public byte behavior;
	/**
	 * Ramps up by one per 30 ms step, capped at 20, during the first half of a behavior, then
	 * falls linearly toward 0 (see update).
	 */
	public byte moveCharge;
	public byte behaviorTicks;
	/**
	 * Cycle used by kind 5: 0 then 1 then 2 then 3 then back to 0; it collides only while the
	 * value is not 0.
	 */
	public byte moveState;
	public byte nextMoveState;
	public byte carryIndex;
	public byte role = 0;
	public byte animId = 0;
	public byte animOffset = 0;
	public byte frameState = 0;
	public byte drawOffsetX;
	public byte drawOffsetY;
	public short heading;
	public int pushX;
	public int pushY;
	public int lives;
	public int detectRange;
	public int attackRange;
	public int chaseTicks;
	public int restTicks;
	public int targetX;
	public int targetY;
	public int targetDistance;
	public int rivalDistance;
	public int speedLevel;
	/**
	 * Added to bobOffset every 70 ms; it flips sign at -3 and -8, so the offset swings between
	 * those two values.
	 */
	public int bobStep = -1;
	/**
	 * 1 allows a jump; a jump sets it to 0, and it returns to 1 on landing or when jump is
	 * released on the ground, so holding jump gives a single hop.
	 */
	public int jumpLatch = 1;
	public int homeX;
	public int spreadX;
	public int spreadY;
	public int spreadOffsetX;
	public int spreadOffsetY;
	/**
	 * Shot budget: -1 means unlimited, and a positive count is reduced by consumeShot; at 0
	 * animate stops trying to fire.
	 */
	public int frameCharges = -1;
	public int animParam = -1;
	/**
	 * -1 means no effect animation is running; consumeShot sets it to 0 and animate steps it every
	 * 100 ms.
	 */
	public int effectFrame = -1;
	public long lastFrameTime;
	public long spawnTime;
	public long lastStepTime;
	public long lastTickTime;
	public long chaseStartTime;
	public long restStartTime;
	public long turnTime;
	public long moveTime;
	public long frameDelayA;
	public long frameDelayB;
	public long frameHold;
	public long idleDelay;
	public long frameTime;
	public long frameStep = 1L;
	public long remainingFrames;
	public long effectTime;
	public PageCache node;
	public PageCache homeNode;
	public MapActor rival;
	public MapActor target;
	/**
	 * Scratch flags shared by all actors and rewritten at each evaluateRules call; that method
	 * writes indices 1 to 34.
	 */
	public static final boolean[] ruleFlags = new boolean[35];
	public Sprites[] frameSprites;
	public byte[] startFrames;
	public byte[] loopFrames;
	public byte[] endFrames;
	public byte[] activeFrames;
	public static boolean gameOver;
	/**
	 * The kind 5 actor built on level 9 with hp -1; update keeps it still until the intro has
	 * played and the game is not frozen.
	 */
	public static Entity shieldedTurret;
	/**
	 * Created once by the boss, and reused on each later spawn cycle.
	 */
	public static Entity bossChaser;
	/**
	 * findLeftWall stops on groundTile or climbTile, and findRightWall stops on floorTile or
	 * ceilTile.
	 */
	public static int groundTile;
	public static int climbTile;
	public static int floorTile;
	public static int ceilTile;
	/**
	 * Wall columns are scanned once while grounded; evaluateRules clears this whenever the actor
	 * is airborne, so the scan runs again after landing.
	 */
	public boolean tileCached;
	public int cachedLeftWall;
	public int cachedRightWall;
	/**
	 * Boss cycle: 0 waits, 1 moves down and -1 moves up, since the move step is 1200 times this
	 * value.
	 */
	public static byte spawnState;
	public static long nextSpawnTime;
	public static long nextEffectTime;
	/**
	 * Grows by 50 for each checkStuck call outside the view, not by real elapsed time.
	 */
	private long stuckTime = 0L;

	/**
	 * Starts a timed behavior (duration in update); a value of 0 turns the timer off.
	 */
	public void respawn(byte behavior) {
		Entity.game.stopSlowMotion();
		this.behavior = behavior;
		// Dates the timestamps 100 ms back, so the first tick and heading step fire on the next
		// update once any time has passed.
		long time = GameCanvas.gameTime - 100L;
		lastTickTime = time;
		lastStepTime = time;
		spawnTime = time;
		behaviorTicks = 0;
		moveCharge = 1;
	}

	/**
	 * Builds an enemy (type minus 3 gives kind, e.g. type 3 is kind 0) or, for kind 7 and up, the
	 * boss with fixed stats; its world coordinates are passed to init shifted right by 10.
	 */
	public MapActor(PageCache node, PageCache homeNode, byte type, byte mode, int x, int y, PageCache list) {
		role = 2;
		byte index = (byte)(type - 3);
		kind = index;
		this.mode = mode;
		this.node = node;
		this.homeNode = homeNode;
		this.ownerList = list;
		list.addChild(this, null);
		side = 1;
		// The boss path sets every field itself and returns early, so the table lookups below
		// never run for it.
		if(kind >= 7)
		{
			spawnState = 0;
			nextEffectTime = 0L;
			nextSpawnTime = 0L;
			role = 4;
			gameOver = false;
			sprite = Sprites.miscSprites[6];
			isStatic = false;
			hidden = false;
			weaponShown = true;
			pushY = 0;
			pushX = 0;
			pauseLimit = 230L;
			frameDelay = 70L;
			speedLevel = 2;
			init((byte)12, x >> 10, y >> 10, 38, 41, true);
			maxHp = 3000;
			hp = 3000;
			scoreValue = 1000;
			drawOffsetX = 0;
			drawOffsetY = 23;
			setAnim((byte)6, -1);
			Entity.game.boss = this;
			// Places the boss at the right edge of the level, its bottom 50 units above the bottom
			// of the view.
			worldX = Entity.levelWidth - width;
			worldY = (Entity.game.viewHeight - 50 << 10) - height;
			return;
		}
		// The size and offset tables hold pairs per kind (index*2 and index*2+1);
		// enemyStats[index][mode] supplies anim id, pushes, a flag and the rule set read by
		// evaluateRules.
		init((byte)5, x >> 10, y >> 10, Entity.enemySizes[index * 2] - 3, Entity.enemySizes[index * 2 + 1], false);
		isStatic = false;
		drawOffsetX = Entity.enemyOffsets[index * 2];
		drawOffsetY = Entity.enemyOffsets[index * 2 + 1];
		pushX = Entity.enemyStats[index][mode][1] << 10;
		pushY = Entity.enemyStats[index][mode][2] << 10;
		flagged = Entity.enemyStats[index][mode][3] == 1;
		detectRange = Entity.enemyAi[index][mode][0] << 10;
		attackRange = Entity.enemyAi[index][mode][1] << 10;
		chaseTicks = Entity.enemyAi[index][mode][2];
		restTicks = Entity.enemyAi[index][mode][3];
		hp = maxHp = Entity.enemyAi[index][mode][4];
		setAnim(Entity.enemyStats[index][mode][0], -1);
		// Starts the enemy moving toward the player's side when a player exists.
		if(Entity.game.player != null)
		{
			if(worldX < Entity.game.player.worldX)
			{
				velX = 1;
			} else
			{
				velX = -1;
			}
		}
		switch(kind)
		{
		case 0:
		case 1:
			scoreValue = 200;
			setPose((byte)6);
			weaponShown = false;
			pauseLimit = 250L;
			if(kind == 1)
			{
				sprite = Sprites.env0Sprites[2];
			} else
			{
				sprite = Sprites.env3Sprites[2];
			}
			animState = 2;
			bobOffset = -3;
			// For flyers pushY becomes the delay in ms between frame steps in decideAction; a
			// table value of 3 gives 3072*20>>10 = 60.
			pushY = pushY * 20 >> 10;
			break;

		case 2:
			isStatic = true;
			sprite = Sprites.miscSprites[8];
			setPose((byte)7);
			currentFrames = frameSets[0];
			frameIndex = 0;
			frameDelay = 70L;
			break;

		case 3:
			isStatic = true;
			sprite = Sprites.miscSprites[7];
			setPose((byte)7);
			currentFrames = frameSets[0];
			frameIndex = 0;
			frameDelay = 70L;
			break;

		case 5:
			hidden = false;
			dying = true;
			sprite = Sprites.env0Sprites[3];
			pauseLimit = 150L;
			// Raises the actor by 2048, which is 2 units after the >>10 shift.
			worldY -= 2048;
			weaponShown = false;
			if(GameScreen.levelNo == 9)
			{
				// hp and maxHp of -1 mark this turret as the shieldedTurret.
				maxHp = -1;
				hp = -1;
				shieldedTurret = this;
			}
			break;

		case 6:
			scoreValue = 200;
			hidden = false;
			dying = true;
			weaponShown = false;
			pauseLimit = 250L;
			sprite = Sprites.miscSprites[9];
			pushY = 0;
			pushX = 0;
			pauseLimit = 230L;
			frameDelay = 70L;
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a player-side actor (side 0) and delegates all setup to setupPlayer.
	 */
	public MapActor(byte role, int x, int y, PageCache list, byte variant) {
		this.role = role;
		side = 0;
		setupPlayer((byte)1, x, y, list, variant);
	}

	public void update()
	{
		if((this == shieldedTurret) && (!Entity.game.introPlayed || Entity.game.frozen))
		{
			move(0, 0);
			return;
		}
		// Re-arms jumping once the actor is back on the ground.
		if(jumpLatch == 0 && onGround)
			jumpLatch = 1;
		int speed = pushX;
		// Timed behavior: 10000 ms for behavior 1, otherwise 5000. With 5000 ms and elapsed 3750,
		// moveCharge = (5000-3750)*20/2500 = 10; past the duration respawn(0) ends it.
		if(behavior != 0)
		{
			long elapsed = GameCanvas.gameTime - spawnTime;
			long sinceStep = GameCanvas.gameTime - lastStepTime;
			long sinceTick = GameCanvas.gameTime - lastTickTime;
			long duration = 5000L;
			if(behavior == 1)
				duration = 10000L;
			long half = duration >> 1;
			if(sinceTick > 100L)
			{
				lastTickTime = GameCanvas.gameTime;
				behaviorTicks++;
			}
			if(sinceStep > 30L)
			{
				lastStepTime = GameCanvas.gameTime;
				// Heading turns 10 degrees per 30 ms step and wraps at 360.
				heading = (short)((heading + 10) % 360);
				if(elapsed <= half)
				{
					moveCharge++;
					if(moveCharge > 20)
						moveCharge = 20;
				} else
				{
					moveCharge = (byte)((duration - elapsed) * 20L / half);
				}
			}
			if(elapsed > duration)
				respawn((byte)0);
		}
		// Side 0 actors run on realClock and all others on effectClock; every timing test below
		// reads this.now.
		if(side == 0)
			this.now = Entity.game.realClock;
		else
			this.now = Entity.game.effectClock;
		// While frozen only carried actors go on updating; in state 5 the others still animate and
		// settle in place.
		if(Entity.game.frozen && !carried)
		{
			if(Entity.game.state == 5)
			{
				animate(0);
				move(0, 0);
			}
			return;
		}
		// Player-side actors outside mode 0: mode 3 falls until landing, mode 1 falls then rests
		// in mode 2, and after 1000 ms in mode 2 the actor revives with a life spent, or the game
		// ends when lives is 0.
		if(role != 2 && role != 4 && mode != 0)
		{
			if(mode == 3)
			{
				move(velX, velY);
				if(onGround)
					mode = 0;
			}
			if(mode == 1)
			{
				move(velX, velY);
				if(onGround)
				{
					mode = 2;
					frameIndex = 1;
					animState = 1;
					restStartTime = this.now;
				}
			} else
			if(mode == 2 && this.now - restStartTime > 1000L)
			{
				if(lives == 0)
				{
					Entity.game.showGameOver();
					return;
				}
				revive();
				lives--;
				if(this == Entity.game.player)
					GameScreen.startLives--;
				Entity.game.showIntro();
			}
			return;
		}
		int action = 0;
		int spareAction = 0;
		boolean active;
		if(role != 2 && role != 4)
		{
			active = !carried && Entity.game.state == 1;
		} else
		{
			// Enemies and the boss act in game states 1, 3 and 5; player-side actors act only in
			// state 1 when not carried.
			active = Entity.game.state == 3 || Entity.game.state == 1 || Entity.game.state == 5;
		}
		if(active)
		{
			if(role == 4)
			{
				if(!Entity.game.introPlayed)
					return;
				animate(0);
				if(!gameOver)
				{
					long time = this.now;
					if(this.paused && time - pauseStart > pauseLimit)
					{
						this.paused = false;
						animState = 0;
					} else
					if(this.paused)
						animState = 1;
					// In state 0 the boss waits until nextSpawnTime, then patrols vertically until
					// the next deadline, when it drops or reuses the chaser and waits again.
					if(spawnState == 0)
					{
						if(time > nextSpawnTime)
						{
							nextSpawnTime = time + Entity.random(8000) + 8000L;
							spawnState = 1;
						}
					} else
					if(spawnState == 1 || spawnState == -1)
					{
						// Moves 1200 per update and reverses at worldY 32768 at the top and at the
						// view height at the bottom.
						move(0, 1200 * spawnState);
						if(worldY <= 32768)
						{
							spawnState = 1;
						} else
						if(worldY > Entity.game.viewHeight << 10)
						{
							spawnState = -1;
						}
						if(time > nextSpawnTime)
						{
							nextSpawnTime = time + Entity.random(5000) + 1000L;
							spawnState = 0;
							// Only one chaser is created; later cycles reuse it.
							if(bossChaser == null)
								bossChaser = new MapActor(null, null, (byte)9, (byte)2, worldX, worldY + (Entity.game.viewHeight << 10), Entity.game.frontActors);
							bossChaser.side = 1;
						}
						if(time > nextEffectTime)
						{
							nextEffectTime = time + Entity.random(3000) + 1500L;
							// Faces left and feeds the fire bit to animate at a random interval.
							facing = 2;
							animate(32);
						}
					}
					return;
				}
				// After game over the boss stays hidden and sinks until its tile row reaches the
				// ground row of its column, then removes itself.
				hidden = true;
				move(0, 0);
				if(worldY / 16384 <= Entity.groundRows[worldX / 16384])
				{
					hidden = false;
					velY = 0;
					velX = 0;
					remove();
				}
				updateCollisions(null);
				action = 0;
			} else
			{
				action = decideAction();
			}
		} else
		if(carried && Entity.game.state != 2)
		{
			// A carried actor walks back toward homeX with action 16 (right) or 8 (left); on
			// arrival it reports carryIndex through setPartState and drops the carry.
			int step = speed;
			boolean arrived = false;
			if(worldX > homeX)
			{
				step = -speed;
				if(worldX + step <= homeX)
					arrived = true;
			} else
			if(worldX + step >= homeX)
				arrived = true;
			if(step > 0)
				action = 16;
			else
				action = 8;
			if(arrived)
			{
				carried = false;
				Entity.game.setPartState(carryIndex);
				carryIndex = -1;
			}
		}
		// -1 means no decision (for example no player), so the actor only animates in place.
		if(action == -1)
		{
			animate(0);
			move(0, 0);
			return;
		}
		// Bits 0x100 and 0x200 each count as jump plus a direction (left and right), alongside the
		// plain jump 2, left 8 and right 16.
		boolean jump = (action & 0x302) != 0;
		boolean left = (action & 0x108) != 0;
		boolean right = (action & 0x210) != 0;
		// On the ground velocity is set outright from the action, and a jump applies pushY only
		// while jumpLatch allows it.
		if(onGround)
		{
			velY = 0;
			if(left)
				velX = -speed;
			else
			if(right)
				velX = speed;
			else
				velX = 0;
			if(jump)
			{
				if(jumpLatch > 0)
				{
					jumpLatch = 0;
					velY = pushY;
				}
			} else
			{
				jumpLatch = 1;
				velY = 0;
			}
		} else
		if(left)
		{
			if(velX > -Entity.airControl)
			{
				velX -= Entity.airControl;
				if(velX < -Entity.airControl)
					velX = -Entity.airControl;
			}
		} else
		if(right && velX < Entity.airControl)
		{
			velX += Entity.airControl;
			if(velX > Entity.airControl)
				velX = Entity.airControl;
		}
		move(velX, velY);
		animate(action);
	}

	public boolean collidesWith(Entity other)
	{
		// An actor in collision mode 1 never collides with anything, whichever side is asked.
		if(other.collisionMode == 1)
			return false;
		if(collisionMode == 1)
		{
			// Mode 1 uses this actor's box extended 8192 (8 units) below its bottom.
			if(other.left < worldX + width && other.right > worldX && other.top < worldY + height + 8192 && other.bottom > worldY)
				return true;
			return false;
		}
		switch(kind)
		{
		case 0:
		case 1:
			return super.collidesWith(other);

		case 5:
			// Kind 5 collides only outside moveState 0.
			if(moveState != 0)
				return super.collidesWith(other);
			return false;

		default:
			return super.collidesWith(other);
		}
	}

	public void paint(Graphics g, int x, int y)
	{
		if(role != 2 && role != 4)
		{
			if(role == 0 && this == Entity.game.player)
			{
				byte icon = Entity.weaponIcons[animId];
				long bonus;
				long total;
				// The bonus is left out of the score in game states 3 and above.
				if(Entity.game.state >= 4 || Entity.game.state == 3)
					bonus = 0L;
				else
					bonus = Entity.bonus;
				total = Entity.score + bonus;
				Sprites.paintHook(g, 2, 12);
				if(icon != -1)
					Sprites.gameSprites[16][icon].draw(g, 4, 14);
				Sprites.drawNumber(g, "" + total, 45, 3, 8);
				// Health maps to a level of 0 to 255, e.g. hp 50 of 100 gives level 127: the fill
				// is (34*127+127)>>8 = 17 pixels, and the colour moves from red at 0 to blue at
				// 255 (here red 128, blue 126).
				int level = hp * 255 / maxHp;
				if(level < 0)
					level = 0;
				if(level > 255)
					level = 255;
				int red = 255 + (-255 * level >> 8);
				int green = 0 + (0 * level >> 8);
				int blue = 0 + (255 * level >> 8);
				int barWidth = 34;
				g.setColor(0);
				g.drawRect(3, 3, barWidth + 3, 6);
				g.setColor(-1);
				g.fillRect(4, 4, barWidth + 2, 5);
				int fillWidth = barWidth * level + 127 >> 8;
				g.setColor(red, green, blue);
				g.fillRect(5, 5, fillWidth, 3);
			}
			if(this == Entity.game.player)
			{
				Sprites.drawNumber(g, "" + lives, Entity.game.screenWidth - 13, (sprites[0].height - 9 >> 1) + 3 + 2, 1);
				sprites[0].draw(g, Entity.game.screenWidth - 13 - sprites[0].width - 3, 3);
			}
		}
		// Effect weapons draw only the current effectFrame; facing right adds 4 to the frame index
		// to use the right-facing set.
		if(animId >= 8 && animId <= 17 || animId == 19)
		{
			if(effectFrame == -1)
				return;
			byte offsetX = drawOffsetX;
			int drawY = spreadOffsetY - drawOffsetY + y;
			Entity.effectIndex = effectFrame;
			int drawX;
			int flip;
			if(facing == 2)
			{
				drawX = x - offsetX;
				flip = 1;
			} else
			{
				drawX = x + (width >> 10) + offsetX;
				flip = 0;
				Entity.effectIndex += 4;
			}
			if(animId == 19)
			{
				Sprites frame = Sprites.gameSprites[19][Entity.effectFrames[effectFrame]];
				frame.draw(g, x + (width >> 10) + drawOffsetX, drawY - (frame.height >> 1));
			} else
			{
				try
				{
					Sprites frame = Sprites.gameSprites[9][Entity.effectIndex];
					if(flip == 1)
						drawX -= frame.width;
					frame.draw(g, drawX, drawY - (frame.height >> 1));
				}
				catch(Exception exception) { }
			}
			return;
		}
		if(!weaponShown)
			return;
		// Muzzle flash: a random frame each paint, drawn only for enemies, the boss or actors in
		// mode 0, and raised by the frame number.
		if(animId == 3)
		{
			int offset = spreadOffsetX + drawOffsetX;
			int drawY = spreadOffsetY - drawOffsetY - 4 + y;
			int drawX;
			byte flashFrames[];
			if(facing == 2)
			{
				drawX = x - offset - 8;
				if(frameState == 2)
					flashFrames = Entity.flashLeft;
				else
					flashFrames = Entity.flashLeft;
			} else
			{
				drawX = x + (width >> 10) + offset;
				if(frameState == 2)
					flashFrames = Entity.flashRight;
				else
					flashFrames = Entity.flashRight;
			}
			int flashFrame = Entity.abs(Entity.randomInt()) % flashFrames.length;
			if(role == 2 || role == 4 || mode == 0)
				Sprites.gameSprites[13][flashFrames[flashFrame]].draw(g, drawX, drawY - flashFrame);
			return;
		}
		// activeFrames holds two entries, with entry 0 used facing right and entry 1 facing left
		// (flipped and shifted by the frame width).
		if(frameState != 0 && activeFrames != null)
		{
			int offset = spreadOffsetX + drawOffsetX;
			int drawY = spreadOffsetY - drawOffsetY + y;
			int drawX;
			int flip;
			if(facing == 2)
			{
				drawX = x - offset;
				flip = 1;
			} else
			{
				drawX = x + (width >> 10) + offset;
				flip = 0;
			}
			Sprites frame = frameSprites[activeFrames[flip]];
			if(flip == 1)
				drawX -= frame.width;
			frame.draw(g, drawX, drawY - (frame.height >> 1));
		}
	}

	// Removes the actor once it has stayed outside the level bounds for too long.
	private void checkStuck() {
		if(worldX >= Entity.game.viewLeft && worldX <= Entity.game.viewRight)
			stuckTime = 0L;
		else
			stuckTime += 50L;
		// At 50 per call this takes 301 calls in a row outside viewLeft..viewRight; one call back
		// inside resets the count.
		if(stuckTime > 15000L)
			remove();
	}

	/**
	 * Scans left from col down to column 1 (column 0 is never examined): groundTile returns its
	 * own column and climbTile the column to its right. It returns 0 when airborne or when nothing
	 * is found.
	 */
	public int findLeftWall(int col, int row)
	{
		if(!onGround)
			return 0;
		for(int scan = col; scan > 0; scan--)
		{
			if(Entity.tiles[scan][row] == groundTile)
				return scan;
			if(Entity.tiles[scan][row] == climbTile)
				return scan + 1;
		}

		return 0;
	}

	/**
	 * Scans right up to mapCols-2: floorTile returns its column and ceilTile the column to its
	 * left. It returns the last column when airborne or when nothing is found.
	 */
	public int findRightWall(int col, int row)
	{
		if(!onGround)
			return Entity.game.mapCols - 1;
		for(int scan = col; scan < Entity.game.mapCols - 1; scan++)
		{
			if(Entity.tiles[scan][row] == floorTile)
				return scan;
			if(Entity.tiles[scan][row] == ceilTile)
				return scan - 1;
		}

		return Entity.game.mapCols - 1;
	}

	/**
	 * playerStats holds four entries per variant; this reads entry 0 for hp and setupStats reads
	 * entries 1 and 2 for the pushes.
	 */
	public void setupPlayer(byte newAnimId, int x, int y, PageCache list, byte variant)
	{
		this.ownerList = list;
		this.variant = variant;
		lives = 2;
		init(newAnimId, x, y, 23, 20, false);
		maxHp = hp = Entity.playerStats[4 * this.variant + 0];
		setupStats();
		isStatic = true;
		list.addChild(this, null);
	}

	public void revive()
	{
		// Faces away from spawnSide, and the frame set follows facing (set 0 for left).
		facing = spawnSide == 2 ? (byte)5 : (byte)2;
		currentFrames = frameSets[facing == 2 ? 0 : 1];
		frameIndex = 0;
		isStatic = true;
		mode = 0;
		hp = maxHp;
		respawning = true;
		// Restores the default weapon when animParam is 0, otherwise the saved animOffset and
		// animParam.
		if(animParam == 0)
			setAnim((byte)0, -1);
		else
			setAnim(animOffset, animParam);
		velY = 0;
		velX = 0;
		setupStats();
		// Behavior 2 runs the 5000 ms timer that update applies.
		respawn((byte)2);
		if(this == Entity.game.player)
			Entity.game.energy = 0;
	}

	public void setupStats()
	{
		pushX = Entity.playerStats[4 * variant + 1];
		pushY = Entity.playerStats[4 * variant + 2];
		halfWidth = width >> 1;
		animState = 0;
		sprite = Sprites.gameSprites[1];
		int iconSet = 3 + variant;
		frameTable = Entity.defaultFrameTable;
		switch(variant)
		{
		case 2:
			frameTable = Entity.altFrameTable;
			break;

		default:
			break;
		}
		sprites = Sprites.miscSprites[iconSet];
		hitTable = Entity.defaultHitTable;
		setPose((byte)28);
		currentFrames = frameSets[1];
		frameIndex = 0;
		frameDelay = 70L;
		drawOffsetY = 12;
		// 23552 and 20480 are 23 and 20 shifted left by 10, matching the size passed to init.
		width = 23552;
		height = 20480;
		halfWidth = width >> 1;
		bobOffset = 0;
		setAnim((byte)0, -1);
	}

	/**
	 * Fills ruleFlags from this actor's state, its target and its rival, then sums the weight rows
	 * of the matching rules in the table chosen by kind and mode. It returns bits 32 (attack), 2
	 * (jump), 16 (right) or 8 (left).
	 */
	public int evaluateRules() {
		int leftScore = 0;
		int rightScore = 0;
		int stayScore = 0;
		int jumpScore = 0;
		int idleScore = 0;
		// Tile columns and rows are world coordinates divided by 16384, i.e. 16 units after the
		// >>10 shift.
		int centerCol = (worldX + halfWidth) / 16384;
		int rightCol = (worldX + width) / 16384;
		int col = worldX / 16384;
		int row = worldY / 16384;
		if(!onGround)
			tileCached = false;
		if(!tileCached)
		{
			this.cachedLeftWall = findLeftWall(centerCol, row);
			this.cachedRightWall = findRightWall(rightCol, row);
			tileCached = true;
		}
		int leftWall = this.cachedLeftWall;
		int rightWall = this.cachedRightWall;
		ruleFlags[1] = velX < 0;
		ruleFlags[2] = velX > 0;
		ruleFlags[3] = velX == 0;
		ruleFlags[4] = blocked;
		ruleFlags[5] = Entity.abs(centerCol - leftWall) < 1;
		ruleFlags[6] = Entity.abs(rightCol - rightWall) < 1;
		ruleFlags[7] = centerCol == leftWall;
		ruleFlags[8] = rightCol == rightWall;
		ruleFlags[9] = hp < 30;
		ruleFlags[10] = paused;
		// Flag 11 is true when the actor's row equals the ground row of its column; flag 27 and
		// flag 24 compare the target the same way.
		ruleFlags[11] = Entity.groundRows[col] == row;
		ruleFlags[12] = attacking;
		ruleFlags[13] = hasTarget;
		if(!hasTarget)
		{
			for(int flag = 14; flag <= 27; flag++)
				ruleFlags[flag] = false;

		} else
		{
			MapActor other = this.target;
			int otherX = targetX;
			int otherY = targetY;
			int distance = targetDistance;
			ruleFlags[14] = other.hp < 30;
			ruleFlags[15] = other.velX < 0;
			ruleFlags[16] = other.velX > 0;
			ruleFlags[17] = other.frameState == 2;
			ruleFlags[18] = other.blocked;
			ruleFlags[19] = other.paused;
			ruleFlags[20] = otherX <= worldX;
			ruleFlags[21] = otherX >= worldX;
			ruleFlags[22] = otherY > worldY;
			ruleFlags[23] = otherY < worldY;
			boolean otherOnGround = Entity.groundRows[otherX / 16384] == otherY / 16384;
			ruleFlags[24] = ruleFlags[11] && otherOnGround || !ruleFlags[11] && !otherOnGround;
			ruleFlags[25] = distance < attackRange;
			ruleFlags[26] = distance < attackRange / 2;
			ruleFlags[27] = otherOnGround;
		}
		ruleFlags[28] = facing == 2;
		ruleFlags[29] = facing == 5;
		int leftMargin = 0;
		int rightMargin = 0;
		// When facing the side the target is on, that side's out-of-view test (flag 30 or 31)
		// triggers 20000 earlier.
		if(ruleFlags[28] && ruleFlags[20])
			leftMargin = 20000;
		else
		if(ruleFlags[29] && ruleFlags[21])
			rightMargin = 20000;
		ruleFlags[30] = worldX > Entity.game.viewRight - leftMargin;
		ruleFlags[31] = worldX + width < Entity.game.viewLeft + rightMargin;
		ruleFlags[32] = false;
		// Flag 32 checks the actor's own tile, or the next tile in the facing direction if the own
		// tile isn't flagged; the tile data must be 4 to 6 when facing left and 1 to 3 otherwise.
		if(onGround)
		{
			byte block = Entity.game.tileMap[col][row];
			if(block == -1 || !Entity.game.tileFlags[block])
			{
				int nextCol = col + (ruleFlags[28] ? -1 : 1);
				if(nextCol < 0)
					nextCol = 0;
				block = Entity.game.tileMap[nextCol][row];
			}
			if(block != -1 && Entity.game.tileFlags[block])
				if(ruleFlags[28])
				{
					byte blockType = Entity.game.tileData[block];
					ruleFlags[32] = blockType >= 4 && blockType <= 6;
				} else
				{
					byte blockType = Entity.game.tileData[block];
					ruleFlags[32] = blockType >= 1 && blockType <= 3;
				}
		}
		for(int flag = 34; flag >= 33; flag--)
			ruleFlags[flag] = false;

		// Flags 33 and 34 apply only when the rival is within halfWidth and faces the same way: 33
		// when this actor is ahead in that direction, 34 when behind.
		if(rival != null && rivalDistance <= halfWidth && rival.facing == facing)
			if(facing == 2)
			{
				if(worldX > rival.worldX)
					ruleFlags[33] = true;
				else
					ruleFlags[34] = true;
			} else
			if(worldX < rival.worldX)
				ruleFlags[33] = true;
			else
				ruleFlags[34] = true;
		byte ruleSet = Entity.enemyStats[kind][mode][4];
		byte conditions[][] = Entity.ruleConditions[ruleSet];
		short weights[][] = Entity.ruleWeights[ruleSet];
		int ruleCount = conditions.length;
		// Add up the weights of every rule whose conditions all hold; negative entries test a cleared flag.
		for(int rule = 0; rule < ruleCount; rule++)
		{
			boolean matches = true;
			// A null condition row always matches.
			if(conditions[rule] != null)
			{
				int conditionCount = conditions[rule].length;
				for(int condition = 0; condition < conditionCount && matches; condition++)
				{
					byte flag = conditions[rule][condition];
					if(flag > 0)
						matches &= ruleFlags[flag];
					else
						matches &= !ruleFlags[-flag];
				}

			}
			if(matches)
			{
				leftScore += weights[rule][0];
				rightScore += weights[rule][1];
				stayScore += weights[rule][2];
				jumpScore += weights[rule][3];
				// A fifth weight of 1 cancels attacking and clears flag 12, so rules later in the
				// table see the attack as off.
				if(weights[rule][4] == 1)
				{
					ruleFlags[12] = false;
					attacking = false;
				}
			}
		}

		int result = attacking ? 32 : 0;
		if(jumpScore > 0)
			result |= 2;
		// Ties favour left: with left 5, right 5 and stay 3, bit 8 is set; with left 2, right 4
		// and stay 6 neither bit is set.
		if(leftScore < rightScore)
		{
			if(rightScore > stayScore)
				result |= 0x10;
		} else
		if(leftScore > stayScore)
			result |= 8;
		return result;
	}

	public int decideAction()
	{
		// Role 0 follows the raw key bits, read as zero in state 5.
		if(role == 0)
		{
			int keys;
			if(Entity.game.state == 5)
				keys = 0;
			else
				keys = GameCanvas.keyState;
			return keys;
		}
		if(Entity.game.player == null)
			return -1;
		hasTarget = false;
		attacking = false;
		long now = this.now;
		// Targets come from the other actor list (actors against frontActors): the nearest one
		// within detectRange.
		PageCache entry = (ownerList == Entity.game.actors ? Entity.game.frontActors : Entity.game.actors).next;
		targetDistance = Integer.MAX_VALUE;
		while(entry != null)
		{
			MapActor other = (MapActor)entry.owner;
			entry = entry.next;
			int dist = Entity.distance(other.worldX - worldX, other.worldY - worldY);
			if(dist < targetDistance && dist <= detectRange)
			{
				targetDistance = dist;
				targetX = other.worldX;
				targetY = other.worldY;
				target = other;
				hasTarget = true;
			}
		}

		if(canSwitchTarget)
		{
			PageCache member = ownerList.next;
			rival = null;
			rivalDistance = Integer.MAX_VALUE;
			while(member != null)
			{
				MapActor other = (MapActor)member.owner;
				member = member.next;
				if(other != this)
				{
					int dist = Entity.distance(other.worldX - worldX, other.worldY - worldY);
					if(dist < rivalDistance)
					{
						rivalDistance = dist;
						rival = other;
					}
				}
			}

			if(rival != null)
			{
				rival.canSwitchTarget = false;
				rival.rival = this;
				rival.rivalDistance = rivalDistance;
			}
		}
		// Chasing lasts chaseTicks ms and attacks whenever the target is in range; rest lasts
		// restTicks ms, and at its end a new chase starts only if the target is in range.
		boolean inRange = hasTarget && targetDistance < attackRange;
		if(chasing)
		{
			if(now - chaseStartTime > chaseTicks)
			{
				chasing = false;
				restStartTime = now;
			} else
			if(inRange)
				attacking = true;
		} else
		if(now - restStartTime > restTicks)
		{
			chaseStartTime = now;
			chasing = inRange;
			attacking = inRange;
		}
		int animFrames = 0;
		switch(kind)
		{
		case 0:
		case 1:
		{
			byte frames[] = Entity.flyFrames;
			if(now - turnTime > 70L)
			{
				turnTime = now;
				bobOffset += bobStep;
				if(bobOffset == -3)
					bobStep = -1;
				else
				if(bobOffset == -8)
					bobStep = 1;
			}
			// onGround is swapped for the solidity of the tile under the flyer while evaluateRules
			// runs, and forced true when walls aren't cached so the wall scan can run; the real
			// value is restored afterward.
			boolean wasOnGround = onGround;
			int col = worldX / 16384;
			int row = worldY / 16384;
			byte tile = Entity.tiles[col][row];
			onGround = tileCached && tile != -1 && Entity.solidTiles[tile];
			if(!tileCached)
				onGround = true;
			int flags = evaluateRules();
			onGround = wasOnGround;
			int turnDir = 1;
			if((flags & 8) != 0)
				turnDir = -1;
			if(paused && now - pauseStart > pauseLimit)
			{
				paused = false;
				if(frameIndex == frames[0])
					frameIndex = frames[6];
				else
					frameIndex = frames[7];
				return 0;
			}
			if(paused)
			{
				if(frameIndex <= frames[0])
					frameIndex = frames[0];
				else
					frameIndex = frames[1];
				return 0;
			}
			// Frames are stepped through the flyFrames table, one step per pushY ms, wrapping
			// within the range for the current turn direction.
			if(frameIndex <= frames[3] && turnDir == -1)
			{
				if(now - lastMoveTime >= pushY)
				{
					lastMoveTime = now;
					frameIndex += turnDir;
					if(frameIndex < frames[2])
						frameIndex = frames[3];
				}
				return flags;
			}
			if(frameIndex >= frames[8] && turnDir == 1)
			{
				if(now - lastMoveTime >= pushY)
				{
					lastMoveTime = now;
					frameIndex += turnDir;
					if(frameIndex > frames[9])
						frameIndex = frames[8];
				}
				return flags;
			}
			// For pauseLimit+100 ms after a pause the flyer drifts left or right depending on its
			// frame.
			if(now - pauseStart <= pauseLimit + 100L)
			{
				if(frameIndex <= frames[0])
					return 8;
				return 16;
			}
			if(!paused && now - lastMoveTime >= pushY)
			{
				lastMoveTime = now;
				frameIndex += turnDir;
				if(frameIndex < frames[2])
					frameIndex = frames[3];
				else
				if(frameIndex > frames[9])
					frameIndex = frames[8];
				if(frameIndex == frames[0] || frameIndex == frames[1])
					if(turnDir == -1)
						frameIndex = frames[4];
					else
						frameIndex = frames[5];
			}
			return 0;
		}

		// These kinds run off-screen removal, then use the plain rule result.
		case 2:
		case 3:
			checkStuck();
			return evaluateRules();

		case 5:
			if(moveState == 1)
				nextMoveState = 2;
			if(moveState == 3)
				nextMoveState = 0;
			if(attacking)
			{
				if(moveState != 2)
				{
					attacking = false;
					if(moveState == 0)
						nextMoveState = 1;
				} else
				{
					nextMoveState = 2;
					if(targetX < worldX)
						facing = 2;
					else
						facing = 5;
				}
			} else
			if(moveState == 2 && !chasing)
				nextMoveState = 3;
			// A state change takes effect only once moveDelays[mode] ms have passed since the last
			// one, so an attack goes 0, 1, 2 over at least two delays.
			if(now - moveTime > Entity.moveDelays[mode])
			{
				moveTime = now;
				moveState = nextMoveState;
			}
			if(paused && this.now - pauseStart > pauseLimit)
				paused = false;
			animState = (byte)(moveState == 2 ? 1 : 0);
			// weaponShown follows moveState 2 here, and paint draws the muzzle sprites only when
			// it is set.
			weaponShown = animState == 1;
			return attacking ? 32 : 0;

		case 6:
		{
			int stepX = 0;
			int stepY = 0;
			int distY = 0;
			int distX = Integer.MAX_VALUE;
			if(hasTarget)
			{
				int targetBottom = target.worldY + target.height;
				distY = worldY - targetBottom;
				distX = worldX + halfWidth - (targetX + target.halfWidth);
				// Kind 6 steers to sit 32768 below the target's bottom edge, adding 150 to pushX
				// and 100 to pushY per call; the speeds are clamped to 2048 and 1024.
				if(Entity.distanceBetween(this, target) > 10000 || distY != 32768)
				{
					if(distY < 32768)
						stepY = 100;
					else
					if(distY > 32768)
						stepY = -100;
					if(worldX < target.worldX)
						stepX = 150;
					else
						stepX = -150;
				}
			}

			boolean wasMovingLeft = pushX < 0;
			pushX += stepX;
			if(pushX < -2048)
				pushX = -2048;
			if(pushX > 2048)
				pushX = 2048;
			pushY += stepY;
			if(pushY < -1024)
				pushY = -1024;
			if(pushY > 1024)
				pushY = 1024;
			onGround = true;
			jumpLatch = 1;
			move(pushX, pushY);
			if(paused && now - pauseStart > pauseLimit)
			{
				paused = false;
				animState = 0;
			} else
			if(paused)
				animState = 2;
			else
			if(now - lastMoveTime > frameDelay)
			{
				lastMoveTime = now;
				animState = (byte)((animState + 1) % 2);
			}
			// Without a target distX stays at Integer.MAX_VALUE, so no attack is returned.
			if((distY > 32768) && (attacking && Entity.abs(distX) < 26000))
				return 32;

			return 0;
		}

		default:
			return -1;
		}
	}

	/**
	 * Loads weapon newAnimId from the tables: three frame arrays (start, loop, end), two spread
	 * values and five timings per id; animType becomes the shot budget.
	 */
	public void setAnim(byte newAnimId, int animType)
	{
		animOffset = 0;
		animId = newAnimId;
		animParam = -1;
		frameCharges = animType;
		frameState = 0;
		frameTime = now;
		spreadOffsetY = spreadOffsetX = 0;
		frameSprites = Sprites.gameSprites[13];
		activeFrames = null;
		startFrames = Entity.weaponFrames[animId * 3];
		loopFrames = Entity.weaponFrames[animId * 3 + 1];
		endFrames = Entity.weaponFrames[animId * 3 + 2];
		spreadX = Entity.weaponSpread[animId * 2];
		spreadY = Entity.weaponSpread[animId * 2 + 1];
		hasSpread = spreadX != 0 || spreadY != 0;
		frameDelayA = Entity.weaponTimings[animId * 5];
		frameDelayB = Entity.weaponTimings[animId * 5 + 1];
		frameHold = Entity.weaponTimings[animId * 5 + 2];
		idleDelay = Entity.weaponTimings[animId * 5 + 3];
		frameStep = Entity.weaponTimings[animId * 5 + 4];
		loopsAnim = Entity.weaponLoops[animId];
		remainingFrames = frameDelayA;
		animPaused = false;
	}

	public void animate(int action)
	{
		// Effects step every 100 ms; a shot spawns at step 2 of 4, or at the second-to-last entry
		// of effectFrames for id 19.
		if((animId >= 8 && animId <= 17 || animId == 19) && effectFrame != -1 && now - effectTime > 100L)
		{
			effectTime = now;
			effectFrame++;
			if(animId == 19)
			{
				if(effectFrame >= Entity.effectFrames.length)
					effectFrame = -1;
				else
				if(effectFrame == Entity.effectFrames.length - 2)
					spawnShot();
			} else
			if(effectFrame >= 4)
				effectFrame = -1;
			else
			if(effectFrame == 2)
				spawnShot();
		}
		// The special bit is cleared from GameCanvas.keyState so one press toggles once; only side 0 with
		// charge of at least 100 can claim it, and the owner pressing again ends it.
		if((action & 0x2000) != 0)
		{
			GameCanvas.keyState &= ~0x2000;
			if(Entity.game.slowMotionId == -1)
			{
				if(side == 0 && Entity.game.energy >= 100)
				{
					respawn((byte)0);
					Entity.game.slowMotionId = side;
					Entity.game.slowMotion = true;
				} else
				{
					Entity.game.slowMotionId = -1;
				}
			} else
			if(Entity.game.slowMotionId == side)
				Entity.game.stopSlowMotion();
		}
		// Without the fire bit the loop state moves to the end frames, and an idle weapon clears
		// animPaused so the next press fires again.
		if((action & 0x20) == 0)
			if(frameState == 2)
			{
				frameState = 3;
				frameTime = now;
				activeFrames = endFrames;
			} else
			if(frameState == 0)
			{
				animPaused = false;
				return;
			}
		// During the loop state each frame jitters the muzzle by random spread offsets, and in
		// other states the offsets go back to zero.
		if(hasSpread)
			if(frameState == 2)
			{
				lastFrameTime = now;
				if(spreadX != 0)
					spreadOffsetX = Entity.random(spreadX);
				if(spreadY != 0)
					spreadOffsetY = Entity.randomSigned(spreadY);
			} else
			{
				spreadOffsetY = 0;
				spreadOffsetX = 0;
			}
		switch(frameState)
		{
		case 0:
			if(animPaused)
				return;
			// After idleDelay a burst of up to frameStep shots is loaded. If the first shot fails
			// the weapon is reloaded, falling back to weapon 0 when animParam is 0. A weapon that
			// doesn't loop then pauses until fire is released.
			if(now - frameTime > idleDelay)
			{
				frameTime = now;
				if(frameCharges != 0)
				{
					remainingFrames = frameStep;
					if(consumeShot())
					{
						frameState = 1;
						frameTime = now;
						activeFrames = startFrames;
						if(!loopsAnim)
							animPaused = true;
						return;
					}
				}
				if(animParam == 0)
				{
					setAnim((byte)0, -1);
					break;
				}
				setAnim(animOffset, animParam);
			}
			break;

		case 1:
			if(now - frameTime > frameDelayA)
			{
				frameState = 2;
				frameTime = now;
				activeFrames = loopFrames;
			}
			break;

		// Every frameDelayB ms the loop fires the next shot of the burst, and moves to the end
		// frames once the burst or the budget runs out.
		case 2:
			if(now - frameTime > frameDelayB)
			{
				frameTime = now;
				if(frameCharges != 0 && consumeShot())
					break;
				frameState = 3;
				frameTime = now;
				activeFrames = endFrames;
			}
			break;

		case 3:
			if(now - frameTime > frameHold)
			{
				frameState = 0;
				frameTime = now;
				activeFrames = null;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Spends one shot of the burst and, unless unlimited, of frameCharges. Effect weapons only
	 * start the effect here and spawn the shot later from animate.
	 */
	public boolean consumeShot()
	{
		if(remainingFrames == 0L)
			return false;
		if(frameCharges != -1)
			frameCharges--;
		remainingFrames -= 1L;
		if(animId >= 8 && animId <= 17 || animId == 19)
		{
			if(effectFrame == -1)
			{
				effectFrame = 0;
				effectTime = now;
				return true;
			}
			return true;
		}
		spawnShot();
		return true;
	}

	public void spawnShot()
	{
		int offsetX = spreadOffsetX + drawOffsetX;
		int offsetY = spreadOffsetY + drawOffsetY;
		int relativeX;
		int flip;
		if(facing == 2)
		{
			relativeX = -offsetX;
			flip = 1;
		} else
		{
			relativeX = (width >> 10) + offsetX;
			flip = 0;
		}
		// Spawn point in pixels: facing left it is the left edge minus the offset and flipped;
		// otherwise the right edge plus the offset. For example worldX 102400, width 23552 and
		// offset 5 give 100+23+5 = 128.
		int spawnX = relativeX + (worldX >> 10);
		int spawnY = offsetY + (worldY >> 10);
		// Weapon 19 always fires from the right edge unflipped.
		if(animId == 19)
			Entity.spawnProjectile(this, Entity.game, Entity.projectiles[animId], (worldX + width >> 10) + drawOffsetX, spawnY, 0);
		else
			Entity.spawnProjectile(this, Entity.game, Entity.projectiles[animId], spawnX, spawnY, flip);
	}
}
