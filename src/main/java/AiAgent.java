/**
 * Agent driven by agentState: 0 wander, 1 chase a target, 2 fast wander, 3 dying, 4 gone, 5 waiting, 6
 * leaving the field.
 */
public final class AiAgent extends Sprite {

	/**
	 * Mostly changed through setAgentState. update switches from 3 to 4, and resetMove from 6 to
	 * 4, by direct assignment, so those two transitions skip the link release and timer setup.
	 */
	public int      agentState; // State

	/**
	 * -1 means no route chosen yet. The first idle move then goes to route node 0, and later moves
	 * follow Level.routeLinks from the node just reached.
	 */
	private int     previousRoute; // Previous Route
	private int     currentRoute; // Current Route
	
	/**
	 * Index into sprites of the reserved target or the carried sprite, or -1 for none.
	 * setAgentState releases it on every state change unless carrying is set.
	 */
	public int       linkedIndex; // Enemylink
	/**
	 * Drop place for kind 32, chosen in setAgentState case 1. It is -1 when no free item in state
	 * 10 with lockIndex 1 exists.
	 */
	private int      dropIndex; // Targetplace
	/**
	 * Counts update frames since the last reset. Once it reaches stateDelay, the agent switches to
	 * timeoutState, or heads for the drop place when carrying.
	 */
	private int      elapsed; // Framecount
	private int      timeoutState; // state entered when the timer runs out
	/**
	 * A value of -1 disables the timeout. This is set while a target is reserved, so a chase ends
	 * only through the target logic, not the clock.
	 */
	private int      stateDelay; // Delaytime

	private int      targetX;
	private int      targetY;
	/**
	 * Starts at 3. loseLife moves the agent to state 3 once it drops below 1.
	 */
	private int      lives;
	
	/**
	 * Set in resetMove when a kind 30 or 31 agent reaches its target, and cleared by every call to
	 * setAgentState.
	 */
	private boolean  attacking; // Eating
	private boolean  carrying;
	private boolean  delivering;
	/**
	 * Grows by 2 per frame. Kind 31 stops feeding at 140, which is 70 frames; kind 30 acts at 60,
	 * which is 30 frames.
	 */
	private int      attackTicks;// Eattime

	public AiAgent(int kind, int x, int y, int radius, int animationId) {
		super(kind, x, y, 10, animationId, 0);
		agentState  = 0;
		if (Sprite.angleTable == null) Sprite.initAngles();
		linkedIndex  = -1;
		targetX    = 0;
		targetY    = 0;
		attacking  = false;
		carrying    = false;
		delivering      =false;
		attackTicks      = 0;
		lives            = 3;
		previousRoute      =-1;
		currentRoute      =-1;
		// Called last, so a new agent starts wandering with a 30–60 frame timer that leads into
		// state 1.
		setAgentState(0);
	}
	
	/**
	 * Per-frame step. Follower upkeep runs even for a gone agent; then come the base update, the
	 * leave check, the timeout, and the state's own behaviour.
	 */
	protected final void update() {
		// Index 0 is treated as no follower here, while setAgentState tests followerIndex < 0 before
		// creating one.
		if (followerIndex > 0) {
			// A launched follower in state 2 with a delay counts it down and stops when it reaches
			// 0. Without a delay, it returns to state 0 once its animation ends.
			if (sprites[followerIndex].state == 2 && sprites[followerIndex].delayTimer > 0) {
				sprites[followerIndex].delayTimer --;
				if (sprites[followerIndex].delayTimer == 0) {
					sprites[followerIndex].state = 0;
					sprites[followerIndex].stop();
				}
			} else if (sprites[followerIndex].state == 2 && !sprites[followerIndex].animator.isPlaying()) {
				sprites[followerIndex].state = 0;
			}
		}
		if (agentState == 4) return;
		super.update();
		elapsed++;

		// leave the field after enough actions
		if      (rank == 9 && agentState == 0 && (super.kind == 34 || super.kind == 33))	setAgentState(6);
		else if (rank == 3 && agentState == 0 && (super.kind == 31 || super.kind == 30)) setAgentState(6);
		else if (rank == 10 && agentState == 0 && (super.kind == 35 || super.kind == 36)) setAgentState(6);
		
		// Dying agents ignore the timer. For example, stateDelay 45 with elapsed reset to 0 fires
		// on the 45th update after the reset.
		if (agentState != 3 && stateDelay != -1 && elapsed >= stateDelay) {
			// A carrying kind 32 agent heads for its drop place on timeout instead of changing
			// state; delivering makes resetMove release the carried sprite on arrival.
			if (carrying) {
				if (dropIndex != -1) moveTo(sprites[dropIndex].posX, sprites[dropIndex].posY);
				else                    moveTo(targetX, targetY);
				delivering = true;
			} else setAgentState(timeoutState);
		}

		switch (agentState) {

		case 0:
		case 2: 
			// While carrying, kind 32 drags its linked sprite to its own position every frame.
			if (super.kind == 32 && carrying) {
				sprites[linkedIndex].posX = super.posX;
				sprites[linkedIndex].posY = super.posY;
			}
			// Picks the next route node only after the previous move has finished. The index comes
			// from MathUtil.random over the links of the node just left.
			if (!isMoving()) {
                if(previousRoute==-1){
                    currentRoute = 0;
                    previousRoute = currentRoute;
                }else{
                    previousRoute = currentRoute;
					currentRoute = Level.routeLinks[previousRoute][MathUtil.random(0, Level.routeLinks[previousRoute].length-1)];
				}
                moveTo(Level.routeNodes[currentRoute][1], Level.routeNodes[currentRoute][2]);
				// Speed is set after moveTo, so fast wander (state 2) moves at 10 and all other
				// states at 2.
				if (agentState == 2) speed = 10;
				else             speed = 2;
			}

			if (!animator.isPlaying()) animator.play(0);
			break;
	
		case 1:
			// If the target moved and the agent is still travelling, it retargets. If it already
			// stopped, kind 30 gives up into fast wander, and other kinds jump onto the target's
			// position.
			if (targetX != sprites[linkedIndex].posX || targetY != sprites[linkedIndex].posY) {
				if (isMoving()) {
					targetX = sprites[linkedIndex].posX;
					targetY = sprites[linkedIndex].posY;
					moveTo(targetX, targetY);
				} else if (super.kind == 30) setAgentState(2);
				else {
					super.posX = sprites[linkedIndex].posX;
					super.posY = sprites[linkedIndex].posY;
				}
			}
	
			if (super.kind == 30 || super.kind == 31) { // Enemy
				if (attacking) { // MunchItem
					if (super.kind == 31) {
						// energyLocked is cleared only around addEnergy and then restored, so the
						// call runs with the lock off without changing the level's setting.
						boolean previous =  Level.energyLocked;
						Level.energyLocked = false;
						sprites[linkedIndex].addEnergy(10, true);
						Level.energyLocked = previous;
						attackTicks+=2;
						// Feeding ends after 70 frames, or earlier if the target's state passes 7
						// or becomes -1.
						if (attackTicks >= 140 || sprites[linkedIndex].state > 7 || sprites[linkedIndex].state == -1) setAgentState(0);
					} else {
						attackTicks+=2;
						// After 30 frames, a target with state above 0 loses one state level and
						// all its energy. It gains 100 capacity if below 800, so 750 becomes 850.
						// The agent wanders again either way.
						if (attackTicks >= 60) {
							if (sprites[linkedIndex].state> 0) {
								if (sprites[linkedIndex].capacity < 800) sprites[linkedIndex].setCapacity(sprites[linkedIndex].capacity + 100);
								sprites[linkedIndex].setState(sprites[linkedIndex].state -1);
								sprites[linkedIndex].energy  = 0;
							}
							setAgentState(0);
						}
					}
				}
			} else if (super.kind == 33 || super.kind == 34) { // Ghost
				// A ghost within distance 8 of its target triggers onEvent on the target, passing
				// its own team index, then resumes wandering.
				if (MathUtil.distance(super.posX, super.posY, sprites[linkedIndex].posX, sprites[linkedIndex].posY) < 8) {
					animator.setAnimation(0);
					sprites[linkedIndex].onEvent(team);
					setAgentState(0);
				}
			}
			break;
	
		case 3: 
			if (!animator.isPlaying()) {
				// Set directly, not through setAgentState, so the target link and timers stay
				// untouched.
				agentState = 4;
			}
			break;
		case 5: //ESPERANDO MUERTE ITEM
			if (!animator.isPlaying()) {
				setAgentState(0);
			}
	
			break;
		}
	}

	/**
	 * Resets attacking and releases any uncarried link before configuring the new state. Case 1
	 * may call this recursively with 0 and then overwrite the delay that call set.
	 */
	public final void setAgentState(int state) {
		agentState = state;
		attacking = false;

		if (linkedIndex != -1 && !carrying) {
			sprites[linkedIndex].parentIndex = -1;
			linkedIndex = -1;
		}
	
		switch (state) {

		case 0:
			timeoutState     = 1;
			// Wandering times out into state 1, so agents alternate between searching and
			// wandering.
			stateDelay    = MathUtil.random(30, 60);
			elapsed        = 0;
			break;
	
		case 1:
			// Kinds 35 and 36 never chase. Instead they launch a follower sprite, creating it once
			// and storing its index from the newest sprite's team.
			if (super.kind == 36 || super.kind == 35) {
				if (followerIndex < 0) {
					if (super.kind == 36) Sprite.create(100, super.posX, super.posY, 8, Sprites.spriteSetIds[GameConfig.PLAYER_SPRITE], 0);
					else                  Sprite.create(100, super.posX, super.posY, 8, Sprites.spriteSetIds[GameConfig.ENEMY_SPRITE], 0);
					followerIndex = sprites[Sprite.count-1].team;
				}
				// While the follower is still active, no launch happens and the agent retries
				// after 30 frames.
				if (sprites[followerIndex].state > 0) {
					setAgentState(0);
					stateDelay = 30;
					elapsed = 0;
					break;
				}
				sprites[followerIndex].posX = super.posX;
				sprites[followerIndex].posY = super.posY;
				sprites[followerIndex].setSpeed(3, 0);
				sprites[followerIndex].state = 1;
				sprites[followerIndex].animator.setAnimation(0);
				// One of eight directions, each giving a unit step and, for kind 36, an animation
				// id. MODE_CHASE always uses direction 0, a step of (0, 1) with animation 6.
				int dir = MathUtil.random(0, 7);
				int animId = 0;
				if (Level.gameMode == Level.MODE_CHASE) {
					dir = 0;
				}
				switch (dir) {
					case 0:
						sprites[followerIndex].moveBy(0, 1);
						animId = 0x6;
						break;
					case 1:
						sprites[followerIndex].moveBy(-1, 0);
						animId = 0x8;
						break;
					case 2:
						sprites[followerIndex].moveBy(0, -1);
						animId = 0x2;
						break;
					case 3:
						sprites[followerIndex].moveBy(1, 0);
						animId = 0x4;
						break;
					case 4:
						sprites[followerIndex].moveBy(-1, 1);
						animId = 0x7;
						break;
					case 5:
						sprites[followerIndex].moveBy(1, 1);
						animId = 0x5;
						break;
					case 6:
						sprites[followerIndex].moveBy(-1, -1);
						animId = 0x9;
						break;
					case 7:
						sprites[followerIndex].moveBy(1, -1);
						animId = 0x3;
						break;
				}
				if (super.kind == 36) animator.setAnimation(animId);

				// Two steps move the follower ahead of the agent before it is left to move on its
				// own.
				sprites[followerIndex].step();
				sprites[followerIndex].step();

				// Each launch adds to rank, which sends kinds 35 and 36 off the field at 10.
				rank++;
				sprites[followerIndex].animator.looping = true;
				setAgentState(0);
				stateDelay = MathUtil.random(110, 150);
				elapsed = 0;
				break;
			} 
			int chosen;
			if (super.kind == 30 || super.kind == 31) { // Enemy
				linkedIndex = reserveItem();
			}
			else if (super.kind == 33 || super.kind == 34) { // Ghost
				// A ghost targets the opposing agent with the fewest lives that can act and has no
				// parent. Kind 33 hunts kinds 34, 31 and 35, and kind 34 hunts 33, 30 and 36. On a
				// tie the earlier agent stays chosen, because the comparison is strict.
				chosen = -1;
				int bestLives = -1;
				for (int i = 0; i < Level.spawnCount; i++) {
					if ((Level.agents[i].lives < bestLives || bestLives == -1) && Level.agents[i].canAct() && Level.agents[i].parentIndex == -1) {
						if      ( super.kind == 33 && (Level.agents[i].kind == 34 ||Level.agents[i].kind == 31 || Level.agents[i].kind == 35)) {
										bestLives = Level.agents[i].lives;
									chosen = Level.agents[i].team;

						} 
						else if (super.kind == 34 && (Level.agents[i].kind == 33 ||Level.agents[i].kind == 30 || Level.agents[i].kind == 36)) {
									bestLives = Level.agents[i].lives;
									chosen = Level.agents[i].team;
							
						}
					}
				}
				if (chosen != -1) {
					// -2 marks the chosen agent as reserved, so other searches skip it.
					sprites[chosen].parentIndex = -2;
				}
				linkedIndex = chosen;
			}
		
			else if (super.kind == 32) {
				chosen = -1;
				// Takes the first free item in state 10 with lockIndex 1 as the drop place, then
				// reserves an item to carry.
				for (int i = 0; i < Level.spriteCount ; i++) {
					if (sprites[Level.firstItem + i].parentIndex == -1 && sprites[Level.firstItem + i].state == 10 && sprites[Level.firstItem + i].lockIndex != -1 && sprites[Level.firstItem + i].lockIndex == 1) {
						chosen = sprites[Level.firstItem + i].team;
						break;
					}
				}
				dropIndex = chosen;
				System.out.println("TargetPlace : "+dropIndex);
				linkedIndex = reserveItem();
			}
			else linkedIndex = -1;
			
			// Without a target, the agent wanders again and retries after 60–100 frames.
			if (linkedIndex == -1) {
				setAgentState(0);
				stateDelay = MathUtil.random(60, 100);
				elapsed = 0;
			} else {
				stateDelay = -1;
				targetX = sprites[linkedIndex].posX;
				targetY = sprites[linkedIndex].posY;
				moveTo(targetX, targetY);
			}
	
			break;
	
		case 2:
			timeoutState = 0;
			stateDelay = MathUtil.random(30, 60);
			elapsed = 0;
			speed = 10;
			break;
	
		// Kinds 32 and 33 keep their current animation; update waits for it to finish before
		// marking the agent gone.
		case 3: // ENEMIGO Muerto
			if (super.kind == 34) { 
				animator.setAnimation(8);
			} else if (super.kind == 30 || super.kind == 31) {
				animator.setAnimation(4);
			} else if (super.kind == 35) {
				animator.setAnimation(2);
			} else if (super.kind == 36) {
				animator.setAnimation(10);
			}
	
			break;
	
		case 6:
			// Heads off the left edge; resetMove then turns state 6 into 4.
			moveTo(-30, super.posY);
			break;
		}
	}

	public final void moveBy(int dx, int dy) {
		super.moveBy(dx, dy);
	}

	/**
	 * Kind 34 moves with animation 9, and every other kind with animation 0.
	 */
	public final void moveTo(int x, int y) {
		super.moveTo(x, y);
		if (super.kind == 34) {      // Ghost
			animator.setAnimation(9);
			return;
		} 
		animator.setAnimation(0);
	}
	
	protected final void resetMove() {

		super.resetMove();

		if (agentState == 6) {
			agentState = 4;
			return;
		}
		if (agentState == 4 || agentState == 3) return;
	
		// Kinds 30 and 31 claim a target that can still act and has state below 8, by setting its
		// parentIndex to their own team, then start feeding and count one action in rank.
		if ((super.kind == 31 || super.kind == 30) && (linkedIndex != -1 && sprites[linkedIndex].canAct() && sprites[linkedIndex].state  < 8)) {
			sprites[linkedIndex].parentIndex = team;
			animator.setAnimation(2);
			attacking = true;
			attackTicks = 0;
			rank++;
		} else if (super.kind == 36 || super.kind == 35) {
	
		} else if (super.kind == 32) {
			// Kind 32 works in two passes: the first pass picks up the linked item, and the pass
			// after a timeout delivers it. With a drop place set, that place is unlocked and the
			// delivered item gets lockIndex 1, which makes it a drop place for later searches.
			if (delivering) {
				if (dropIndex > 0) {
					sprites[dropIndex].lockIndex = -1;
					sprites[linkedIndex].lockIndex = 1;
					dropIndex = -1;
				}
				sprites[linkedIndex].parentIndex = -1;
				linkedIndex  = -1;
				delivering = false;
				carrying     = false;
				setAgentState(0);
			} else if (!carrying && linkedIndex != -1) {
				carrying = true;
				sprites[linkedIndex].parentIndex = team;
				setAgentState(0);
			}
		} else if (linkedIndex != -1 && !sprites[linkedIndex].canAct()) setAgentState(0);
	}
	

	/**
	 * Scans Level.spriteCount items from Level.firstItem, skipping any with a routeWaypoint or a
	 * parent. Returns an absolute sprite index marked -2, or -1.
	 */
	private int reserveItem() {
		int bestValue  = -1;
		int returnVal      = -1;
		int bestPriority       = -1;
		boolean byPriority  = false;

		// Kind 30 prefers the highest state below 8, but any item with priority above 0 overrides
		// this. For example, states 2 and 5 with priorities 0 and 3 give the second item.
		if (super.kind == 30) {
			for (int index = 0; index < Level.spriteCount ; index++) {
				if (sprites[Level.firstItem + index].routeWaypoint == -1 && sprites[Level.firstItem + index].parentIndex == -1) {
					if (!byPriority && sprites[Level.firstItem + index].state  > bestValue && sprites[Level.firstItem + index].kind < 10 && sprites[Level.firstItem + index].canAct() && sprites[Level.firstItem + index].state < 8) {
						bestValue = sprites[Level.firstItem + index].state ;
						returnVal    = index;
					}
					if (sprites[Level.firstItem + index].priority > 0 && sprites[Level.firstItem + index].kind < 10 && sprites[Level.firstItem + index].canAct() &&
					(!byPriority || sprites[Level.firstItem + index].priority > bestPriority)) {
						bestPriority       = sprites[Level.firstItem + index].priority;
						returnVal      = index;
						byPriority      = true;
					}
				}
			}
		} else if (super.kind == 31) { 
			// Kind 31 returns -1 while energyLocked is set. Otherwise it prefers the lowest
			// energy, where "<=" lets a later item win a tie, and priority again overrides.
			if (!Level.energyLocked) {
				for (int index = 0; index < Level.spriteCount ; index++) {
					if (sprites[Level.firstItem + index].routeWaypoint == -1 && sprites[Level.firstItem + index].parentIndex == -1) {
						if (!byPriority) {
							if (bestValue == -1 && sprites[Level.firstItem + index].kind < 10 && sprites[Level.firstItem + index].canAct() && sprites[Level.firstItem + index].state < 8) {
								bestValue = sprites[Level.firstItem + index].energy;
								returnVal     = index;
							} else if (sprites[Level.firstItem + index].energy <= bestValue && sprites[Level.firstItem + index].kind < 10 && sprites[Level.firstItem + index].canAct() && sprites[Level.firstItem + index].state < 8) {
								bestValue = sprites[Level.firstItem + index].energy;
								returnVal     = index;
							}
						}
						if (sprites[Level.firstItem + index].priority > 0 && sprites[Level.firstItem + index].kind < 10 && sprites[Level.firstItem + index].canAct() && sprites[Level.firstItem + index].state < 8 &&
						(!byPriority  || sprites[Level.firstItem + index].priority > bestPriority)) {
							bestPriority       = sprites[Level.firstItem + index].priority;
							returnVal      = index;
							byPriority      = true;
						}
					}
				}
			} else return -1;
		}
		else if (super.kind == 32) {
			// Kind 32 picks the item with the highest lockIndex above 1, so items at lockIndex 1
			// act only as drop places.
			for (int index = 0; index < Level.spriteCount ; index++) {
				if (sprites[Level.firstItem + index].routeWaypoint == -1 && sprites[Level.firstItem + index].parentIndex == -1 && sprites[Level.firstItem + index].kind <= 9 && sprites[Level.firstItem + index].canAct() && sprites[Level.firstItem + index].state >= 0 && sprites[Level.firstItem + index].lockIndex > 1 && sprites[Level.firstItem + index].lockIndex > bestValue) {
					bestValue  = sprites[Level.firstItem + index].lockIndex;
					returnVal      = index;
				}
			}
		}

		if (returnVal != -1) {
			sprites[Level.firstItem + returnVal].parentIndex = -2;
			// Converts the relative loop index into an index into sprites.
			returnVal         = Level.firstItem + returnVal;
		}
		return returnVal;
	}
	
	/**
	 * Gone agents draw nothing; the painter is fetched only on first use.
	 */
	protected final void draw() {
		if (agentState == 4) return;
		super.draw();
		if (painter == null) painter = Platform.getPainter();
		if (attacking) painter.setColor(0xffffff);
	}

	/**
	 * sourceTeam is the index of the sprite that caused the event. An unrelated source loses its
	 * parent link. A kind 30 agent hit while feeding on that source counts a shot and flees. A
	 * ghost source gains rank and costs this agent a life.
	 */
	protected final void onEvent(int sourceTeam) {
		if (agentState == 4 || agentState == 3) return; 
		if (linkedIndex != sourceTeam) {
			sprites[sourceTeam].parentIndex = -1;
		} else if (attacking && super.kind == 30) {
			Level.shotCount++;
			setAgentState(2);
		}
		if (sprites[sourceTeam].kind == 34 || sprites[sourceTeam].kind == 33) { // Ghost
			sprites[sourceTeam].rank++;
			setAgentState(2);
			loseLife(1);
		}
	}

	protected final void loseLife(int n) {
		lives -= n;
		// Kinds 30, 32, 33 and 36 add to Level.hitCount when they die; the other kinds die without
		// counting.
		if (lives < 1) {
			if (super.kind == 30 || super.kind == 32 || super.kind == 33 || super.kind == 36) {
				Level.hitCount++;
			}
			setAgentState(3);
		}

	}

	/**
	 * False in states 3 to 6 or with no lives left; true in every other case, including states 0
	 * to 2.
	 */
	public final boolean canAct() {
        return (lives > 0 && agentState != 3 && agentState != 4 && agentState != 5 && agentState != 6);
	}
}
