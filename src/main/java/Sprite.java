/**
 * Keeps every game object in one static registry, sprites, filled in construction order up to
 * count, and drives them each frame through updateAll, which calls update on each registered
 * sprite. update advances the animator, then either interpolates a moveTo path or steps a moveBy
 * path with speed and acceleration, and then runs rules chosen by the kind number: queued energy
 * payouts, timers, blasts, pushes, followers and route following. addEnergy, setState and
 * setCapacity share energy, energyPerTick and state, so state follows energy divided by
 * energyPerTick, and reaching state 8 turns it into -1. ballHits and bounceBall test and reflect
 * sprite 0's motion against another sprite in fixed point. draw renders the animator plus any hit
 * or drop effect that was started elsewhere.
 */
public class Sprite {
    /**
     * Number of registered sprites, which is also the next free slot in sprites and the team given
     * to the next sprite built.
     */
    public static int count;
    public static int maxSprites;
    /**
     * Must already be allocated with a free slot before any constructor runs, because the
     * constructor writes sprites[count] directly.
     */
    public static Sprite[] sprites;
    public int kind;
    protected int posX;
    protected int posY;
    private int startX;
    private int startY;
    /**
     * Total displacement of the current move; stepX and stepY hold the same direction scaled to a
     * length of about 100.
     */
    private int deltaX;
    private int deltaY;
    private int stepX;
    private int stepY;
    private int targetX;
    private int targetY;
    /**
     * Bit flags: 1 means moving, 16 selects moveTo interpolation and 32 selects moveBy stepping,
     * so moveTo stores 17 and moveBy stores 33.
     */
    private int moveState;
    /**
     * Distance covered so far along a moveTo path. It grows by speed each frame and is turned into
     * an offset through the step vector divided by 100.
     */
    private int moveProgress;
    protected int speed;
    private int acceleration;
    protected int radius;
    private int animationId;
    public EventSink animator;
    /**
     * Kept as a byte, so a frameDelay above 127 wraps to a negative value, and the constructor
     * then leaves the animator's own delay in place.
     */
    private byte animRate;
    protected int targetIndex;
    protected int energy;
    /**
     * Floor for energy, set by setState, so later negative amounts cannot take energy below the
     * state it was last set to.
     */
    private int minEnergy;
    /**
     * Damage that addEnergy could not apply at once. update pays it out while pendingTimer counts
     * down; pendingTimer is -1 until something is queued.
     */
    private int pendingEnergy;
    private int pendingTimer;
    protected int state;
    public int priority;
    protected Painter painter;
    protected int parentIndex;
    protected int team;
    protected int capacity;
    /**
     * Energy per state step: 100 by default, otherwise capacity / 8, or capacity / 5 for kind 19.
     */
    private int energyPerTick;
    public boolean reversed;
    /**
     * Shared by all sprites: 360 ints holding 180 (x, y) direction pairs, built once by
     * initAngles.
     */
    public static int[] angleTable;
    public int routeWaypoint;
    public int routeSpeed;
    /**
     * Position at the previous frame for kind 20, used to derive velocityX and velocityY.
     */
    private int lastX;
    private int lastY;
    private int velocityX;
    private int velocityY;
    private int damagePerFrame;
    protected int stateTimer;
    public int range;
    private int bombDamage;
    public int blastLevel;
    public int multiplier;
    private int targetState;
    private int stateTick;
    /**
     * -1 while no hit effect plays; otherwise a frame counter that update increments and draw uses
     * to play the effect at hitEffectX, hitEffectY.
     */
    private int hitEffectFrame;
    private int hitEffectX;
    private int hitEffectY;
    private int dropEffectFrame;
    private int dropEffectX;
    private int dropEffectY;
    private boolean hasTriggered;
    public int bonusPowerUp;
    public int followerIndex;
    public int companionKind;
    public int companionIndex;
    public int delayTimer;
    public int lockIndex;
    public int rank;
    public boolean active;

    /**
     * Fields set to -1 mean "none" for indexes and timers. The sprite registers itself at
     * sprites[count], and its team becomes that slot index, which is why other code uses team as a
     * sprite index.
     */
    public Sprite( int kind, int x, int y, int radius, int animationId, int frameDelay ) {
        this.kind = kind;
        posX = x;
        posY = y;
        startX = 0;
        startY = 0;
        deltaX = 0;
        deltaY = 0;
        stepX = 0;
        stepY = 0;
        targetX = 0;
        targetY = 0;
        moveState = 0;
        speed = 0;
        acceleration = 0;
        moveProgress = 0;
        energy = 0;
        minEnergy = 0;
        state = 0;
        damagePerFrame = 0;
        stateTimer = 0;
        range = 0;
        bombDamage = 0;
        hitEffectX = 0;
        hitEffectY = 0;
        dropEffectX = 0;
        dropEffectY = 0;
        blastLevel = 0;
        multiplier = 0;
        companionKind = 0;
        pendingEnergy = 0;
        rank = 0;
        // Default speed for kind 20 route legs, applied in update each time a new leg starts.
        routeSpeed = 4;
        lockIndex = -1;
        pendingTimer = -1;
        companionIndex = -1;
        bonusPowerUp = -1;
        routeWaypoint = -1;
        targetIndex = -1;
        capacity = -1;
        parentIndex = -1;
        targetState = -1;
        stateTick = -1;
        hitEffectFrame = -1;
        dropEffectFrame = -1;
        followerIndex = -1;
        priority = -1;
        delayTimer = -1;
        // Used until setCapacity is called, so energy math runs on steps of 100 for sprites that
        // never get a capacity.
        energyPerTick = 100;
        this.radius = radius;
        this.animationId = animationId;
        animRate = (byte)frameDelay;
        reversed = false;
        hasTriggered = false;
        active = true;
        // The first sprite built fills the shared angle table; later constructors skip it.
        if ( angleTable == null ) {
            initAngles();
        }
        // Seeding lastX and lastY with the spawn position makes the first recorded velocity
        // relative to where the sprite started, not to the origin.
        if ( this.kind == 20 ) {
            lastX = posX;
            lastY = posY;
            velocityX = 0;
            velocityY = 0;
        }
        // A negative animationId leaves animator null.
        if ( this.animationId >= 0 ) {
            animator = new EventSink( this.animationId );
            animator.visible = true;
            // A frame delay of 0 or less keeps the EventSink's default delay.
            if ( animRate > 0 ) {
                animator.frameDelay = animRate;
            }
            animator.setAnimation( 0 );
            if ( this.kind < 10 ) {
                // start on a random frame so identical sprites do not animate in sync
                animator.setFrame( 0, MathUtil.random( 0, animator.getFrameCount( 0 ) - 1 ) );
            }
            EventSink.preload( this.animationId );
            EventSink.finishLoading();
        }
        team = count;
        sprites[count] = this;
        ++count;
    }

    public static void updateAll() {
        for ( int i = 0; i < count; ++i ) {
            sprites[i].update();
        }
    }

    /**
     * An inactive sprite skips everything here, including the effect counters at the end.
     */
    protected void update() {
        if ( !active ) {
            return;
        }
        if ( animator != null ) {
            animator.update();
        }
        if ( hasFlag( moveState, 1 ) ) {
            if ( hasFlag( moveState, 16 ) ) {
                // Example: moving by deltaX 30, deltaY 40 with a length of 50 gives step 60, 80.
                // At speed 10, after three frames moveProgress is 30, so the offsets are 60*30/100
                // = 18 and 80*30/100 = 24.
                moveProgress += speed;
                int offsetX = stepX * moveProgress / 100;
                int offsetY = stepY * moveProgress / 100;
                // An axis whose whole delta is under 2 in size takes the full delta at once, so
                // that axis counts as arrived right away and only the other axis decides when the
                // move ends.
                if ( Math.abs( deltaX ) < 2 ) {
                    offsetX = deltaX;
                }
                if ( Math.abs( deltaY ) < 2 ) {
                    offsetY = deltaY;
                }
                // The move ends only when both axes have reached their target; the sprite then
                // snaps exactly onto targetX, targetY and moveState is cleared.
                if ( Math.abs( offsetX ) >= Math.abs( deltaX ) && Math.abs( offsetY ) >= Math.abs( deltaY ) ) {
                    posX = targetX;
                    posY = targetY;
                    resetMove();
                }
                else {
                    // Each axis is clamped to its target on its own, so one axis stays at its
                    // target while the other is still travelling.
                    if ( Math.abs( offsetX ) >= Math.abs( deltaX ) ) {
                        posX = targetX;
                    }
                    else {
                        posX = startX + offsetX;
                    }
                    if ( Math.abs( offsetY ) >= Math.abs( deltaY ) ) {
                        posY = targetY;
                    }
                    else {
                        posY = startY + offsetY;
                    }
                }
                // For kind 20 the per-frame displacement is recorded. Sprites with routeWaypoint
                // set add sprites[3]'s velocity to their own position, so they ride along with it.
                if ( kind == 20 ) {
                    velocityX = posX - lastX;
                    velocityY = posY - lastY;
                    lastX = posX;
                    lastY = posY;
                }
            }
            else if ( hasFlag( moveState, 32 ) ) {
                // A moveBy path has no end point; step advances it and stops it only when speed
                // falls to zero.
                step();
            }
        }
        else {
            // Clearing velocity while idle stops the sprites that add sprites[3]'s velocity to
            // their own position from drifting.
            velocityX = 0;
            velocityY = 0;
        }
        // A kind 12 sprite in state -1 is hidden once its current animation has finished.
        if ( kind == 12 && state == -1 && !animator.isPlaying() ) {
            animator.visible = false;
        }
        // damage above one tick's worth is applied in portions every 4 frames
        if ( ( kind < 10 || kind == 19 ) && state < 8 && state >= 0 && pendingEnergy != 0 && --pendingTimer == 0 ) {
            // The timer is re-armed before paying. Example with energyPerTick 100: addEnergy(350)
            // applies 100 at once and queues 250, then this block pays 100, 100 and 50 four frames
            // apart.
            pendingTimer = 4;
            // Queued damage is paid out in portions of at most energyPerTick. Each portion is
            // passed as forced, so it bypasses the queueing and energyLocked checks in addEnergy.
            if ( pendingEnergy > energyPerTick ) {
                addEnergy( energyPerTick, true );
                pendingEnergy -= energyPerTick;
            }
            else {
                addEnergy( pendingEnergy, true );
                pendingEnergy = 0;
            }
        }
        // Continuous damage: kind < 10 sprites take damagePerFrame on every frame while they can
        // act and their current animation index is 8 or lower.
        if ( kind < 10 && damagePerFrame != 0 && canAct() && animator.current <= 8 ) {
            addEnergy( damagePerFrame, false );
        }
        // For kind 100, delayTimer counts frames; when it reaches 0 the sprite drops back to state
        // 0, stops moving and is hidden.
        if ( kind == 100 && delayTimer > 0 && --delayTimer == 0 ) {
            state = 0;
            moveState = 0;
            animator.visible = false;
        }
        // State 10 hides the sprite once its animation ends, or earlier if a running delayTimer
        // reaches 0, which also stops any movement.
        if ( kind < 10 && state == 10 && !animator.isPlaying() ) {
            animator.visible = false;
        }
        else if ( kind < 10 && state == 10 && animator.isPlaying() && delayTimer > 0 && --delayTimer == 0 ) {
            moveState = 0;
            animator.visible = false;
        }
        // Kind 13 runs a timed fuse: state 1 counts 30 frames, then state 2 hits every overlapping
        // kind < 10 sprite of another team in states 0 to 7 with bombDamage on every frame.
        if ( kind == 13 ) {
            if ( state == 1 ) {
                if ( ++stateTimer >= 30 ) {
                    // If range is still 0, setState stores 2 in range instead of changing state,
                    // so the state only advances on the next frame's call, since stateTimer stays
                    // at or above 30.
                    setState( 2 );
                }
            }
            else if ( state == 2 ) {
                // The enemy block is Level.spriteCount sprites starting at Level.firstItem; the
                // test area is a square reaching range in each direction from this sprite.
                for ( int i = 0; i < Level.spriteCount; ++i ) {
                    if ( sprites[Level.firstItem + i].state <= 7 && sprites[Level.firstItem + i].state >= 0 && sprites[Level.firstItem + i].canAct() && sprites[Level.firstItem + i].team != team && sprites[Level.firstItem + i].kind < 10 && collides( Level.firstItem + i, -range, -range, range, range ) ) {
                        sprites[Level.firstItem + i].addEnergy( bombDamage, false );
                    }
                }
            }
        }
        // Kind 19 blasts once its state-5 animation ends. Switching to state 6 makes canAct false,
        // so this block runs only once per blast.
        if ( kind == 19 && state == 5 && canAct() && !animator.isPlaying() ) {
            animator.visible = false;
            state = 6;
            ++Level.chainCount;
            InputHandler.requestSound( 8 );
            for ( int i = 0; i < Level.spriteCount; ++i ) {
                if ( sprites[Level.firstItem + i].canAct() && sprites[Level.firstItem + i].team != team && sprites[Level.firstItem + i].state >= 0 && ( sprites[Level.firstItem + i].kind < 10 || sprites[Level.firstItem + i].kind == 19 ) && collides( Level.firstItem + i, -range, -range, range, range ) ) {
                    if ( sprites[Level.firstItem + i].kind == 19 ) {
                        // A blast hitting another kind 19 sprite deals multiplier times that
                        // sprite's own energyPerTick. For example, multiplier 2 and energyPerTick
                        // 40 give 80, which may set off a further blast.
                        sprites[Level.firstItem + i].addEnergy( multiplier * sprites[Level.firstItem + i].energyPerTick, false );
                    }
                    else {
                        // Other targets take blastLevel + 1 of their own energy steps. If a target
                        // is not moving, it is also pushed away from the blast centre at speed 3
                        // slowing by 1, with reversed set so step brings it back once (see step).
                        sprites[Level.firstItem + i].addEnergy( ( blastLevel + 1 ) * sprites[Level.firstItem + i].energyPerTick, false );
                        if ( !sprites[Level.firstItem + i].isMoving() ) {
                            sprites[Level.firstItem + i].moveBy( sprites[Level.firstItem + i].posX - posX, sprites[Level.firstItem + i].posY - posY );
                            sprites[Level.firstItem + i].setSpeed( 3, -1 );
                            sprites[Level.firstItem + i].reversed = true;
                        }
                    }
                }
            }
            // Level.agents entries are checked through their team, which is their sprite index;
            // kinds 30, 33 and 36 inside the blast lose 3 through loseLife.
            for ( int i = 0; i < Level.spawnCount; ++i ) {
                if ( collides( Level.agents[i].team, -range, -range, range, range ) && Level.agents[i].canAct() && ( Level.agents[i].kind == 30 || Level.agents[i].kind == 36
                        || Level.agents[i].kind == 33 ) ) {
                    Level.agents[i].loseLife( 3 );
                }
            }
        }
        // range is forced to 12 every frame for kind 18. The first 25 contact frames redirect
        // sprite 0; then stateTimer runs from 25 to 34 without checking contact and resets to 0.
        if ( kind == 18 ) {
            range = 12;
            if ( stateTimer > 24 ) {
                ++stateTimer;
                if ( stateTimer >= 34 ) {
                    stateTimer = 0;
                }
            }
            else if ( collides( 0, -range, -range, range, range ) ) {
                ++stateTimer;
                final int pushX = sprites[0].stepX;
                final int pushY = sprites[0].stepY;
                final int dx = posX - sprites[0].posX;
                final int dy = posY - sprites[0].posY;
                // moveBy changes only sprite 0's direction, to the vector from it to this sprite
                // plus its current step vector; its speed stays as it was.
                sprites[0].moveBy( dx + pushX, dy + pushY );
            }
        }
        // Kind 15 in state 1 relaunches its follower whenever the follower is idle in state 0,
        // waiting 20 frames between launches; a follower in state 2 goes back to 0 when its
        // animation ends.
        if ( kind == 15 ) {
            if ( state == 1 && sprites[followerIndex].state == 0 ) {
                if ( stateTimer > 0 ) {
                    --stateTimer;
                }
                else {
                    stateTimer = 20;
                    sprites[followerIndex].posX = posX;
                    sprites[followerIndex].posY = posY;
                    // Constant speed 3 with no slowdown, so the follower keeps moving until
                    // something else stops it.
                    sprites[followerIndex].setSpeed( 3, 0 );
                    sprites[followerIndex].state = 1;
                    sprites[followerIndex].animator.setAnimation( 0 );
                    sprites[followerIndex].animator.visible = true;
                    // launch the follower in one of eight random directions
                    final int direction = MathUtil.random( 0, 7 );
                    switch ( direction ) {
                    case 0: {
                        sprites[followerIndex].moveBy( 0, 1 );
                        animator.setAnimation( 1 );
                        break;
                    }
                    case 1: {
                        sprites[followerIndex].moveBy( -1, 0 );
                        animator.setAnimation( 2 );
                        break;
                    }
                    case 2: {
                        sprites[followerIndex].moveBy( 0, -1 );
                        animator.setAnimation( 3 );
                        break;
                    }
                    case 3: {
                        sprites[followerIndex].moveBy( 1, 0 );
                        animator.setAnimation( 4 );
                        break;
                    }
                    case 4: {
                        sprites[followerIndex].moveBy( -1, 1 );
                        animator.setAnimation( 5 );
                        break;
                    }
                    case 5: {
                        sprites[followerIndex].moveBy( 1, 1 );
                        animator.setAnimation( 6 );
                        break;
                    }
                    case 6: {
                        sprites[followerIndex].moveBy( -1, -1 );
                        animator.setAnimation( 7 );
                        break;
                    }
                    case 7: {
                        sprites[followerIndex].moveBy( 1, -1 );
                        animator.setAnimation( 8 );
                        break;
                    }
                    }
                    // Two immediate step calls move the follower twice at speed 3 in the chosen
                    // direction before its own update runs.
                    sprites[followerIndex].step();
                    sprites[followerIndex].step();
                }
            }
            else if ( sprites[followerIndex].state == 2 && !sprites[followerIndex].animator.isPlaying() ) {
                sprites[followerIndex].state = 0;
            }
        }
        // Kind 16 sits on sprites[targetIndex] while Level.hasPower reports the puzzle power. When
        // the power is gone, it is hidden, unlinked and set to state -1 (unable to act for this
        // kind).
        if ( kind == 16 && targetIndex != -1 ) {
            if ( Level.hasPower( 1 << Level.POWER_PUZZLE ) ) {
                posX = sprites[targetIndex].posX;
                posY = sprites[targetIndex].posY;
            }
            else {
                animator.visible = false;
                targetIndex = -1;
                state = -1;
            }
        }
        // For kind 20, state is an index into Level.routeSteps, whose entries [1] and [2] hold a
        // waypoint's x and y. When a leg ends, the first branch of the current waypoint is taken;
        // a waypoint with a null branch list ends the route.
        if ( kind == 20 && !isMoving() && Level.routeBranches[state] != null ) {
            final int next = Level.routeBranches[state][0];
            moveTo( Level.routeSteps[next][1], Level.routeSteps[next][2] );
            setSpeed( routeSpeed, 0 );
            state = next;
        }
        // A rider follows its own route at speed 5 while also being carried by sprites[3]'s
        // per-frame displacement.
        if ( routeWaypoint > -1 ) {
            posX += sprites[3].velocityX;
            posY += sprites[3].velocityY;
            if ( !isMoving() && Level.routeBranches[routeWaypoint] != null ) {
                final int next = Level.routeBranches[routeWaypoint][0];
                moveTo( Level.routeSteps[next][1], Level.routeSteps[next][2] );
                setSpeed( 5, 0 );
                routeWaypoint = next;
            }
        }
        // After the dying animation ends: animation 8 goes to state 9 and drifts off with a random
        // power-up. Any other animation goes to state 10, which hides it in a later frame.
        if ( kind < 10 && state == -1 && animator != null && !animator.isPlaying() ) {
            if ( animator.current == 8 ) {
                // Picks an index into GameConfig.powerUps from MathUtil.random over 0 to length -
                // 1.
                final int choice = MathUtil.random( 0, GameConfig.powerUps.length - 1 );
                // The assignment inside the call sets state to 9 and plays animation 9 in one
                // step.
                animator.setAnimation( state = 9 );
                bonusPowerUp = GameConfig.powerUps[choice];
                if ( Level.gameMode == Level.MODE_CHASE ) {
                    moveBy( 0, 1 );
                    setSpeed( 4, 0 );
                }
                else {
                    // An even index into angleTable picks one stored (x, y) pair of length about
                    // 100, so the drift direction is one of the 180 table entries.
                    final int angle = MathUtil.random( 0, 179 );
                    moveBy( Sprite.angleTable[angle << 1], Sprite.angleTable[( angle << 1 ) + 1] );
                    setSpeed( 4, 0 );
                }
            }
            else {
                state = 10;
            }
        }
        if ( kind < 10 && targetState != -1 && ++stateTick >= 10 ) {
            if ( state == 8 ) {
                state = -1;
                targetState = -1;
                return;
            }
            stateTick = 0;
            animator.setAnimation( ++state );
            System.out.println( "State        : " + state );
            System.out.println( "Target state : " + targetState );
            if ( state == targetState ) {
                targetState = -1;
            }
        }
        // Effect counters advance once per update; draw resets them to -1 when the effect actor
        // reports it has finished.
        if ( hitEffectFrame != -1 ) {
            ++hitEffectFrame;
        }
        if ( dropEffectFrame != -1 ) {
            ++dropEffectFrame;
        }
    }

    /**
     * Builds a sprite exactly as the constructor does, including registering it in sprites.
     */
    public static Sprite create( final int kind, final int x, final int y, final int radius, final int animationId, final int frameDelay ) {
        return new Sprite( kind, x, y, radius, animationId, frameDelay );
    }

    /**
     * Records start, target and delta, then scales the direction to length 100. A zero-length move
     * returns before moveState is set, leaving any earlier movement flags in place.
     */
    public void moveTo( final int x, final int y ) {
        targetX = x;
        targetY = y;
        startX = posX;
        startY = posY;
        deltaX = targetX - posX;
        deltaY = targetY - posY;
        final int length = MathUtil.length( deltaX, deltaY );
        if ( length == 0 ) {
            return;
        }
        stepX = deltaX * 100 / length;
        stepY = deltaY * 100 / length;
        moveProgress = 0;
        // 17 sets the moving bit and the interpolation bit; moveProgress restarts at 0 for the new
        // path.
        moveState = 17;
    }

    /**
     * Sets only a direction, not a distance: speed is left unchanged, so callers set it
     * afterwards, and the move lasts until step brings speed to zero.
     */
    public void moveBy( final int dx, final int dy ) {
        startX = posX;
        startY = posY;
        deltaX = dx;
        deltaY = dy;
        final int length = MathUtil.length( deltaX, deltaY );
        if ( length == 0 ) {
            return;
        }
        stepX = deltaX * 100 / length;
        stepY = deltaY * 100 / length;
        // 33 sets the moving bit and the stepping bit. A zero-length direction returns earlier and
        // keeps the old moveState.
        moveState = 33;
    }

    public final void stop() {
        moveState = 0;
    }

    public final boolean isMoving() {
        return hasFlag( moveState, 1 );
    }

    /**
     * Moves by the step vector scaled by speed, then applies acceleration. Example with speed 3,
     * acceleration -1 and reversed true: moves 3, 2, 1, then flips direction at speed 3 and moves
     * 3, 2, 1 back before stopping.
     */
    protected final void step() {
        final int moveX = stepX * speed / 100;
        final int moveY = stepY * speed / 100;
        posX += moveX;
        posY += moveY;
        speed += acceleration;
        if ( speed <= 0 ) {
            if ( reversed ) {
                reversed = false;
                speed = 3;
                deltaX = -deltaX;
                deltaY = -deltaY;
                stepX = -stepX;
                stepY = -stepY;
            }
            else {
                speed = 0;
                moveState = 0;
            }
        }
    }

    /**
     * Kind 100 sprites draw their animator only when state is above 0.
     */
    protected void draw() {
        if ( !active ) {
            return;
        }
        if ( animator != null && ( kind != 100 || state > 0 ) ) {
            // animRate is reapplied on every draw, so changes made to the animator's frameDelay
            // elsewhere last for a single frame.
            animator.frameDelay = animRate;
            animator.drawAt( posX, posY );
        }
        if ( hitEffectFrame != -1 ) {
            // One shared effect actor from Level.instance.actors is moved to this sprite's effect
            // position before drawing. A zero result from advance means the effect is over, and
            // the counter is cleared.
            Level.instance.actors[0].posX = hitEffectX;
            Level.instance.actors[0].posY = hitEffectY;
            if ( Level.instance.actors[0].advance( hitEffectFrame ) != 0 ) {
                Level.instance.actors[0].draw();
            }
            else {
                hitEffectFrame = -1;
            }
        }
        if ( dropEffectFrame != -1 ) {
            Level.instance.actors[1].posX = dropEffectX;
            Level.instance.actors[1].posY = dropEffectY;
            if ( Level.instance.actors[1].advance( dropEffectFrame ) != 0 ) {
                Level.instance.actors[1].draw();
            }
            else {
                dropEffectFrame = -1;
            }
        }
    }

    protected void resetMove() {
        moveState = 0;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getStepX() {
        return stepX;
    }

    public final int getStepY() {
        return stepY;
    }

    public final void setPosition( final int posX, final int posY ) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void setSpeed( final int speed, final int acceleration ) {
        this.speed = speed;
        this.acceleration = acceleration;
    }

    public final void setTargetIndex( final int targetIndex ) {
        this.targetIndex = targetIndex;
    }

    /**
     * Kind 19 cannot act only in state 6 (blast done), kind 16 only in state -1, and every other
     * kind in state -1 or 10.
     */
    public boolean canAct() {
        if ( !active ) {
            return false;
        }
        if ( kind == 19 ) {
            if ( state != 6 ) {
                return true;
            }
            return false;
        }
        else if ( kind == 16 ) {
            if ( state != -1 ) {
                return true;
            }
            return false;
        }
        else {
            if ( state != -1 && state != 10 ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Dispatches on kind. Only the general branch at the end uses amount; kinds 11, 12, 13 and 15
     * treat any call as a trigger, and kinds 16, 17 and 18 ignore it.
     */
    public final void addEnergy( int amount, final boolean forced ) {
        if ( kind == 11 ) {
            setState( 1 );
            return;
        }
        if ( kind == 12 ) {
            // The first hit in state 0 sends the sprite towards the player at speed 3, only
            // vertically in chase mode, moves it to state 2 and releases its companion. Any later
            // hit sets state 3.
            if ( state == 0 ) {
                if ( Level.gameMode == Level.MODE_CHASE ) {
                    moveBy( 0, Level.instance.getPlayerY() - posY );
                }
                else {
                    moveBy( Level.instance.getPlayerX() - posX, Level.instance.getPlayerY() - posY );
                }
                setSpeed( 3, 0 );
                setState( 2 );
                releaseCompanion();
            }
            else {
                setState( 3 );
            }
            return;
        }
        if ( kind == 13 ) {
            // From states 0 and 3 a hit restarts the 30-frame fuse in state 1; from any other
            // state it sets state 3.
            if ( state != 0 && state != 3 ) {
                if ( state != 3 ) {
                    setState( 3 );
                }
                return;
            }
            stateTimer = 0;
            setState( 1 );
            return;
        }
        else if ( kind == 16 ) {
            return;
        }
        else if ( kind == 18 ) {
            return;
        }
        else {
            if ( kind == 15 ) {
                // Each hit toggles kind 15 between state 1 (launching, animation 0, 20-frame wait)
                // and state 0 (animation 10).
                if ( state == 0 ) {
                    state = 1;
                    animator.setAnimation( 0 );
                    stateTimer = 20;
                }
                else {
                    state = 0;
                    animator.setAnimation( 10 );
                }
                return;
            }
            if ( kind == 17 ) {
                return;
            }
            // Negative energy makes the sprite ignore all energy changes.
            if ( energy < 0 ) {
                return;
            }
            if ( Level.energyLocked && !forced ) {
                return;
            }
            if ( !forced ) {
                // While damage is queued, new unforced hits join the queue and nothing is applied
                // now, so payouts keep their 4-frame spacing.
                if ( pendingEnergy > 0 ) {
                    pendingEnergy += amount;
                    return;
                }
                // apply at most one tick now and queue the rest
                if ( amount > energyPerTick ) {
                    pendingEnergy = amount - energyPerTick;
                    amount = energyPerTick;
                    pendingTimer = 4;
                }
            }
            // State is energy divided by energyPerTick. Example: energyPerTick 100 and energy 250
            // give state 2; energy 870 gives 8 after the clamp.
            final int previousState = state;
            energy += amount;
            if ( energy < minEnergy ) {
                energy = minEnergy;
            }
            state = energy / energyPerTick;
            // Kind 19 steps are capacity / 5, so five steps mean full capacity and state 5 is its
            // top.
            if ( kind == 19 ) {
                if ( state > 5 ) {
                    state = 5;
                }
            }
            else if ( state > 8 ) {
                state = 8;
            }
            if ( state < 0 ) {
                state = 0;
            }
            // Animations and the state-8 handling run only when the state actually changes.
            if ( previousState != state ) {
                if ( state == 8 ) {
                    // On reaching state 8, a 20% roll may move the last bonus sprite of the enemy
                    // block to this position. Level.bonusPool counts down, so each bonus sprite is
                    // placed at most once.
                    if ( Sprites.pointValues[1] < 3 && lockIndex == -1 ) {
                        final int roll = MathUtil.random( 0, 100 );
                        if ( roll < 20 && Level.bonusPool != 0 ) {
                            final int bonusIndex = Level.firstItem + ( Level.bonusPool - 1 );
                            sprites[bonusIndex].posX = posX;
                            sprites[bonusIndex].posY = posY;
                            sprites[bonusIndex].active = true;
                            --Level.bonusPool;
                        }
                        // The same roll also picks the animation: above 70 plays animation 8,
                        // otherwise animation 11.
                        if ( roll > 70 ) {
                            animator.setAnimation( state );
                        }
                        else {
                            animator.setAnimation( 11 );
                        }
                    }
                    else {
                        animator.setAnimation( 11 );
                    }
                }
                else {
                    animator.setAnimation( state );
                }
                // hasTriggered makes sure the item drop and the second effect (dropEffectFrame)
                // happen only once per sprite. The state then becomes -1, which canAct treats as
                // unable to act.
                if ( state == 8 ) {
                    if ( !hasTriggered ) {
                        dropEffectFrame = 0;
                        dropEffectX = posX;
                        dropEffectY = posY;
                        hasTriggered = true;
                        releaseCompanion();
                    }
                    // Setting -1 here lets update's dying branch run once the animation ends.
                    state = -1;
                }
            }
            return;
        }
    }

    /**
     * The companion is an entry in Level.agents. Kinds 30, 32, 33 and 36 are moved to x 30 and y
     * Sprites.pointValues[0] with a kind-specific animation and agent state 5; any other kind
     * appears at this sprite's position in agent state 0 and counts a pickup.
     */
    private void releaseCompanion() {
        if ( companionKind == 0 || companionIndex == 0 ) {
            return;
        }
        if ( companionKind == 32 || companionKind == 33 || companionKind == 36 || companionKind == 30 ) {
            Level.agents[companionIndex].posX = 30;
            Level.agents[companionIndex].posY = Sprites.pointValues[0];
            if ( companionKind == 30 ) {
                Level.agents[companionIndex].animator.setAnimation( 5 );
            }
            else if ( companionKind == 32 ) {
                Level.agents[companionIndex].animator.setAnimation( 4 );
            }
            else if ( companionKind == 33 ) {
                Level.agents[companionIndex].animator.setAnimation( 3 );
            }
            else if ( companionKind == 36 ) {
                Level.agents[companionIndex].animator.setAnimation( 11 );
            }
            Level.agents[companionIndex].setAgentState( 5 );
            InputHandler.requestSound( 7 );
        }
        else {
            Level.agents[companionIndex].posX = posX;
            Level.agents[companionIndex].posY = posY;
            Level.agents[companionIndex].setAgentState( 0 );
            InputHandler.requestSound( 6 );
            ++Level.pickupCount;
        }
    }

    /**
     * For general kinds, energy and minEnergy are reset to the state's level. For example,
     * energyPerTick 50 and setState(3) give energy 150 with a floor of 150. State 8 plays its
     * animation and then becomes -1.
     */
    public final void setState( final int newState ) {
        // The first setState on a kind 13 sprite whose range is 0 stores the value as range
        // instead of changing state.
        if ( kind == 13 && range == 0 ) {
            range = newState;
            return;
        }
        // Kind 20 jumps straight to the waypoint and reseeds lastX and lastY, so the jump does not
        // show up as velocity for riders.
        if ( kind == 20 ) {
            state = newState;
            posX = Level.routeSteps[state][1];
            posY = Level.routeSteps[state][2];
            lastX = posX;
            lastY = posY;
            return;
        }
        state = newState;
        energy = newState * energyPerTick;
        minEnergy = energy;
        animator.setAnimation( state );
        if ( state == 8 ) {
            state = -1;
        }
    }

    /**
     * Call it before relying on energy steps. Example: capacity 800 gives energyPerTick 100; for
     * kind 19, capacity 500 gives 100.
     */
    public final void setCapacity( final int newCapacity ) {
        // For kind 13 only the first call sets bombDamage, to one hundredth of the capacity.
        if ( kind == 13 && bombDamage == 0 ) {
            bombDamage = newCapacity / 100;
        }
        if ( kind == 19 ) {
            capacity = newCapacity;
            energyPerTick = capacity / 5;
            return;
        }
        capacity = newCapacity;
        energyPerTick = capacity / 8;
    }

    /**
     * Does nothing here. ballHits calls it on a hit sprite's parent, passing the hit sprite's
     * team.
     */
    protected void onEvent( final int sourceTeam ) {
    }

    /**
     * Action 1 is refused in end states (kind < 10 above 8, kind 12 after its first hit, kind 19
     * from 5 on, and any kind 100). Action 0 is allowed only in those specific states. Kind 20 and
     * any other action always get false.
     */
    protected final boolean canPerform( final int action ) {
        if ( kind == 20 ) {
            return false;
        }
        if ( action == 1 ) {
            if ( kind < 10 && state > 8 ) {
                return false;
            }
            if ( kind == 12 && state > 0 ) {
                return false;
            }
            if ( kind == 100 ) {
                return false;
            }
            if ( kind == 19 && state >= 5 ) {
                return false;
            }
            return true;
        }
        else if ( action == 0 ) {
            if ( kind == 12 && state == 2 ) {
                return true;
            }
            if ( kind < 10 && state > 8 ) {
                return true;
            }
            return kind == 100 && state == 1;
        }
        else {
            return false;
        }
    }

    private static boolean hasFlag( final int value, final int flag ) {
        if ( ( value & flag ) > 0 ) {
            return true;
        }
        return false;
    }

    public final int getState() {
        return state;
    }

    public final void setDamagePerFrame( final int damagePerFrame ) {
        this.damagePerFrame = damagePerFrame;
    }

    /**
     * Displacement that step would apply at the current speed; for example, stepX 60 at speed 5
     * gives 3.
     */
    public final int getOffsetX() {
        return stepX * speed / 100;
    }

    public final int getOffsetY() {
        return stepY * speed / 100;
    }

    // Fixed-point test whether sprite 0, moving along its step vector this frame, reaches the target's circle.
    public static boolean ballHits( final int attackerIndex, final int targetIndex, final boolean record ) {
        final int originX = Util.toFixed( sprites[0].posX );
        final int originY = Util.toFixed( sprites[0].posY );
        final int targetX = Util.toFixed( sprites[targetIndex].posX );
        final int targetY = Util.toFixed( sprites[targetIndex].posY );
        final int radius = Util.toFixed( sprites[0].radius );
        final int targetRadius = Util.toFixed( sprites[targetIndex].radius );
        final int dirX = Util.divide( Util.toFixed( sprites[0].stepX ), Util.toFixed( 100 ) );
        final int dirY = Util.divide( Util.toFixed( sprites[0].stepY ), Util.toFixed( 100 ) );
        final int offsetX = originX - targetX;
        final int offsetY = originY - targetY;
        final int separation = Util.sqrt( Util.multiply( offsetX, offsetX ) + Util.multiply( offsetY, offsetY ) );
        final int radiusSum = radius + targetRadius;
        // Kind 10 targets count as hit whenever sprite 0 is within 10 of them, ignoring radii and
        // motion, and they get no recorded hit point or effect.
        if ( sprites[targetIndex].kind == 10 ) {
            if ( separation < Util.toFixed( 10 ) ) {
                return true;
            }
            return false;
        }
        else {
            // travel is how far sprite 0 moves this frame; if that cannot close the gap between
            // the two circles, there is no hit.
            final int travel = distance( Util.multiply( dirX, Util.toFixed( sprites[0].speed ) ), Util.multiply( dirY, Util.toFixed( sprites[0].speed ) ) );
            final int gap = separation - radiusSum;
            if ( travel < gap ) {
                return false;
            }
            final int toTargetX = targetX - originX;
            final int toTargetY = targetY - originY;
            // The projection of the target offset on the unit direction; zero or less means the
            // target is not ahead.
            final int projection = dot( toTargetX, toTargetY, dirX, dirY );
            if ( projection <= Util.toFixed( 0 ) ) {
                return false;
            }
            final int toTargetLength = distance( toTargetX, toTargetY );
            // Squared distance from the target centre to the line of motion, by Pythagoras; at or
            // above the squared radius sum the path misses.
            final int missSquared = Util.multiply( toTargetLength, toTargetLength ) - Util.multiply( projection, projection );
            final int radiusSquared = Util.multiply( radiusSum, radiusSum );
            if ( missSquared >= radiusSquared ) {
                return false;
            }
            final int depthSquared = radiusSquared - missSquared;
            if ( depthSquared < 0 ) {
                return false;
            }
            // Distance along the path to first contact. Example: target 10 ahead on the line with
            // radius sum 4 gives missSquared 0, depth 16 and hitDistance 10 - 4 = 6.
            final int hitDistance = projection - Util.sqrt( depthSquared );
            if ( travel < hitDistance ) {
                return false;
            }
            // Keeps the hit with the smallest gap among recorded calls, with -1 meaning none yet,
            // and stores the contact point as sprite 0's position plus direction times
            // hitDistance.
            if ( record && ( gap < Level.nearestGap || Level.nearestGap == -1 ) ) {
                Level.nearestGap = gap;
                Level.nearestIndex = targetIndex;
                final int hitOffsetX = Util.multiply( dirX, hitDistance );
                final int hitOffsetY = Util.multiply( dirY, hitDistance );
                Level.hitX = sprites[0].posX + Util.toInt( hitOffsetX );
                Level.hitY = sprites[0].posY + Util.toInt( hitOffsetY );
            }
            if ( sprites[targetIndex].parentIndex > -1 ) {
                sprites[sprites[targetIndex].parentIndex].onEvent( sprites[targetIndex].team );
            }
            // Starts the hit effect for the target, placed halfway between the two sprites.
            // draw plays it while hitEffectFrame is not -1.
            sprites[targetIndex].hitEffectFrame = 0;
            sprites[targetIndex].hitEffectX = sprites[targetIndex].posX + ( sprites[0].posX - sprites[targetIndex].posX ) / 2;
            sprites[targetIndex].hitEffectY = sprites[targetIndex].posY + ( sprites[0].posY - sprites[targetIndex].posY ) / 2;
            return true;
        }
    }

    /**
     * Reflects sprite 0's direction about the normal from the target to sprite 0, with a small
     * random offset from MathUtil.random(0, 2) added to the target position. moveBy keeps the
     * current speed.
     */
    public static void bounceBall( final int attackerIndex, final int targetIndex ) {
        final int originX = Util.toFixed( sprites[0].posX );
        final int originY = Util.toFixed( sprites[0].posY );
        final int targetX = Util.toFixed( sprites[targetIndex].posX + MathUtil.random( 0, 2 ) );
        final int targetY = Util.toFixed( sprites[targetIndex].posY + MathUtil.random( 0, 2 ) );
        final int offsetX = originX - targetX;
        final int offsetY = originY - targetY;
        final int distance = distance( offsetX, offsetY );
        final int normalX = Util.divide( offsetX, distance );
        final int normalY = Util.divide( offsetY, distance );
        final int dirX = Util.divide( Util.toFixed( sprites[0].stepX ), Util.toFixed( 100 ) );
        final int dirY = Util.divide( Util.toFixed( sprites[0].stepY ), Util.toFixed( 100 ) );
        final int velocityX = Util.multiply( dirX, Util.toFixed( sprites[0].speed ) );
        final int velocityY = Util.multiply( dirY, Util.toFixed( sprites[0].speed ) );
        // The velocity is normalised back to a unit vector before reflecting.
        final int velocityLength = distance( velocityX, velocityY );
        final int unitX = Util.divide( velocityX, velocityLength );
        final int unitY = Util.divide( velocityY, velocityLength );
        final int projection = dot( unitX, unitY, normalX, normalY );
        final int baseProjection = dot( Util.toFixed( 0 ), Util.toFixed( 0 ), normalX, normalY );
        final int difference = projection - baseProjection;
        // reflect the movement direction about the normal towards the target
        final int reflection = Util.multiply( difference, Util.toFixed( 2 ) );
        // Scaled by 100 before moveBy, which normalises it again. Example: moving straight down
        // (0, 1) against the normal (0, -1) gives projection -1 and reflection -2, so the new
        // direction is (0, -1), straight up.
        final int newX = Util.multiply( unitX - Util.multiply( reflection, normalX ), Util.toFixed( 100 ) );
        final int newY = Util.multiply( unitY - Util.multiply( reflection, normalY ), Util.toFixed( 100 ) );
        sprites[0].moveBy( Util.toInt( newX ), Util.toInt( newY ) );
    }

    /**
     * Fixed-point length of (x, y).
     */
    private static int distance( final int x, final int y ) {
        return Util.sqrt( Util.multiply( x, x ) + Util.multiply( y, y ) );
    }

    /**
     * Fixed-point dot product.
     */
    private static int dot( final int x1, final int y1, final int x2, final int y2 ) {
        return Util.multiply( x1, x2 ) + Util.multiply( y1, y2 );
    }

    /**
     * Compares a box around this sprite, given by the four offsets, with sprites[index]'s box from
     * the shared Level.hitBox offsets. The calls in this class pass a square reaching range in
     * each direction.
     */
    protected final boolean collides( final int index, final int left, final int top, final int right, final int bottom ) {
        return MathUtil.rectsOverlap( posX + left, posY + top, posX + right, posY + bottom, sprites[index].posX + Level.hitBoxLeft, sprites[index].posY
                + Level.hitBoxTop, sprites[index].posX + Level.hitBoxRight, sprites[index].posY + Level.hitBoxBottom );
    }

    // Fills angleTable with 180 direction vectors (x, y pairs) scaled by 100.
    protected static void initAngles() {
        // The table takes 180 steps of this size, starting from angle 0.
        final int angleStep = Util.parseFixed( "0.035" );
        int angle = Util.toFixed( 0 );
        final int baseX = Util.toFixed( 0 );
        final int baseY = Util.toFixed( 1 );
        Sprite.angleTable = new int[360];
        for ( int i = 0; i < 180; ++i ) {
            final int sin = Util.sine( angle );
            final int cos = Util.cosine( angle );
            // Rotates the base vector (0, 1) by the angle, which gives x = -sin and y = cos.
            final int x = Util.multiply( baseX, cos ) - Util.multiply( baseY, sin );
            final int y = Util.multiply( baseX, sin ) + Util.multiply( baseY, cos );
            // Each component is scaled by 100 and converted to an int, matching the length-100
            // step vectors that moveBy builds.
            Sprite.angleTable[i << 1] = Util.toInt( Util.multiply( x, Util.toFixed( 100 ) ) );
            Sprite.angleTable[( i << 1 ) + 1] = Util.toInt( Util.multiply( y, Util.toFixed( 100 ) ) );
            angle += angleStep;
        }
    }
}
