/*
 * A deformable blob character: a ring of point masses joined by ring constraints and registered
 * with the session physics, plus the per-frame logic and drawing around it. The constructor calls
 * resetAt to build the ring; each frame update() then works by phase. In phase 0 the intact blob
 * picks up tiles, fires triggers, floats in liquid, may steer itself by script, and turns the
 * wants flags, steerX/steerY and inputFlags into velocity through applyMovement. When drainPower
 * takes power to zero, launch bursts the ring into loose physics circles (phase 1); phase 2 is a
 * short timed state that falls back to 0. draw() renders the matching phase and runs the face,
 * blink and emote counters, so those counters advance once per drawn frame.
 */
package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player {
	/**
	 * Used directly as the index into images, so only 0 and 1 are valid; kind 1 takes the fixed
	 * grey body, the 516–530 image range, and is the only kind steerByRole drives.
	 */
	public byte kind;
	/**
	 * The ring itself; resetAt replaces it, and while phase is 1 its points live in physics as
	 * separate circles instead of as one body.
	 */
	public Cloth body;
	private PolygonShape bodyRenderer;
	/**
	 * state 1 sets friction to 0 and state 2 makes the body sticky; applyMovement copies
	 * pendingState into state. phase 0 is the intact blob, phase 1 the burst blob, and phase 2
	 * counts phaseTimer up to 10 before going back to 0.
	 */
	public byte variant, state, pendingState, phase;
	/**
	 * Face animation counters stepped in draw; -1 means idle for blinkTimer, emoteState,
	 * alertLevel and faceFrame. idleCounter also counts frames in update's phase 1.
	 */
	private int blinkTimer, blinkDelay, emoteState, idleCounter,
			alertLevel, faceFrame;
	/**
	 * Up to 16 damage markers with a parallel state row each: [0] is an age that climbs to 30, [1]
	 * is the fade step that removes the marker when it reaches 4.
	 */
	public Tracker[] markers;
	public int[][] markerStates;
	/**
	 * power runs from 0 to 102400; resetAt fills it, power tiles add 10240 up to the cap, and
	 * drainPower clamps it at 0 and launches the blob. team indexes BODY_COLORS and
	 * session.counters.
	 */
	public int markerCount, hitCooldown, power, team; // Player index
	/**
	 * Indexed by team, so team must be 0 or 1 wherever a kind other than 1 is drawn.
	 */
	public static final int[] BODY_COLORS = { -16777216, -15592170 };
	/**
	 * Indexed [mapView.palette][kind][r, g, b] in drawAimGuide, so palette must be 0 to 2.
	 */
	private static final int[][][] AIM_COLORS = { { { 50, 49, 20 },
			{ 200, 200, 200 } }, { { 58, 49, 20 }, { 200, 200, 200 } },
			{ { 38, 30, 10 }, { 200, 200, 200 } } };
	/**
	 * Row 1 stays null when image 516 cannot be loaded.
	 */
	public static Image[][] images; // Indexed by kind
	/**
	 * Ball armed by onTouch; applyMovement shoots it while shotReady is set, and it is dropped
	 * once hitFrames runs out, when leaving state 2, or by cancelShotIfHit.
	 */
	public Cloth pendingBall;
	/**
	 * phaseTimer has two uses: in phase 2 update counts it up to 10, while in phase 0 drainPower
	 * sets it to 2 and draw counts it down as a flash. attackTimer counts down once per frame
	 * after a shot or an attack start.
	 */
	public int hitFrames, attackTimer, phaseTimer, steerX, steerY;
	/**
	 * The wants flags and steerX/steerY are one frame's input; clearInput zeroes them. nearGoal is
	 * recomputed at the start of every update.
	 */
	public boolean shotReady, inLiquid, hitThisFrame, wantsUp, wantsDown,
			wantsLeft, wantsRight, nearGoal, readyToSteer;
	/**
	 * speed is only refreshed in mode 1, inside draw's blink check. ballCount and lastIndex are
	 * set when launch bursts the body.
	 */
	public int speed, ballCount, lastIndex;
	private GameSession session;
	private NumberText mapView;
	/**
	 * Integer.MAX_VALUE means no heading yet, so draw's first face update takes the contact angle
	 * as it is instead of easing toward it. size is the outer ring radius in pixels, chosen by
	 * variant in resetAt.
	 */
	private int slideTimer, lastHeading = Integer.MAX_VALUE, size;

	/**
	 * Builds the ring at pixel (x, y) through resetAt, so session.mapView must already be set. For
	 * kind 1 it also loads images 516 to 530, the range draw uses for that kind.
	 */
	public Player(GameSession session, byte kind, byte variant, int x, int y) {
		this.session = session;
		this.kind = kind;
		this.variant = variant;
		mapView = this.session.mapView;
		resetAt(x, y);
		if (this.kind == 1) {
			for (int i = 516; i <= 530; i++)
				this.session.gameView.loadImage(i);
		}
	}

	/**
	 * Must run before any draw, since draw indexes images by kind.
	 */
	public static void loadImages(Display dis) {
		images = new Image[2][];
		images[0] = dis.getImageSet(110, true);
		images[1] = dis.getImage(516) == null ? null : dis.getImageSet(516, true);
	}

	/**
	 * Rebuilds the ring. With no body yet it is centred on pixel (x, y), shifted left 10 bits into
	 * fixed point. Otherwise the new ring is centred on the old body's centroid and x, y are
	 * ignored; the old points are taken out of physics first, one circle at a time when burst, or
	 * as a whole body otherwise.
	 */
	public void resetAt(int x, int y) {
		IntVector2 vec = new IntVector2(x << 10, y << 10);
		if (body != null) {
			if (phase == 1) {
				vec = body.getCentroid();
				int j = body.points.length;
				if (session.physics != null && session.physics.active)
					for (int i = 0; i < j; i++)
						session.physics.removeCircle(body.points[i]);
			} else {
				vec = body.getCentroid();
				if ((session.physics != null) && (session.physics.active))
					session.physics.removeBody(body);
			}
			body.releaseArrays();
		}
		// Every piece of per-life state goes back to its start value here, so a reset blob always
		// starts intact, at full power, with no pending input or slide.
		phase = 0;
		slideTimer = inputFlags = 0;
		hitThisFrame = inLiquid = false;
		phaseTimer = 0;
		power = 102400;
		// Integer.MIN_VALUE marks "never attacked"; update skips the decrement for it so it
		// cannot wrap.
		attackTimer = Integer.MIN_VALUE;
		blinkTimer = -1;
		blinkDelay = 20;
		emoteState = alertLevel = faceFrame = -1;
		markers = null;
		markerStates = null;
		// The 16 slots match the markerCount != 16 cap in drainPower.
		markers = new Tracker[16];
		markerStates = new int[16][2];
		markerCount = hitCooldown = 0;
		// -1 never equals a real cell, so drawAimGuide searches for a target again on its next
		// call.
		cachedCellX = -1;
		body = null;
		body = new Cloth(0, true, true, false, false);
		body.type = 1;
		body.owner = this;
		body.iterations = 2;
		// Outer and inner radii by variant: 0 gives 24 and 18, 1 gives 20 and 14, 2 gives 26 and
		// 18, 3 gives 30 and 18.
		size = 24;
		int inner = 18;
		if (variant == 1) {
			size = 20;
			inner = 14;
		} else if (variant == 2)
			size = 26;
		else if (variant == 3)
			size = 30;
		// The circle points come relative to the origin and are moved onto vec; the same count
		// sizes bodyRenderer below.
		IntVector2[] cv = Geometry.makeCircle(size, inner);
		for (int i = 0; i < cv.length; i++)
			cv[i].add(vec);
		body.addPoints(cv, 1024);
		body.addRingConstraints(1024, 1024, -1, -1);
		body.finalizeArrays();
		body.freezeLists();
		// The body only joins physics when physics exists and is active.
		if (session.physics != null && session.physics.active)
			session.physics.addBody(body);
		bodyRenderer = null;
		bodyRenderer = new PolygonShape((byte) 2, cv.length, null, null);
		state = 0;
		pendingState = 0;
	}

	/**
	 * Contact with a monster either hurts the blob or lets the blob kill it. Settled monsters and
	 * type 2 are ignored. A type 5 monster always drains its hitDamage, except on level 28 past
	 * stage 1 or when it is in state 6. Any other monster dies only if the blob hits it fast
	 * enough, and it scores 30 only when its lifeTimer is -1 or on level 28.
	 */
	public void handleContact(Monster monster) {
		if (monster.isSettled() || monster.type == 2)
			return;
		if (monster.type == 5 && (session.levelId != 28 || mapView.stage <= 1)
				&& monster.state != 6) {
			drainPower(Monster.hitDamage[monster.type]);
			return;
		}
		long ll = body.getMeanDelta().squaredLength();
		// 52428800 is 7240.7 squared, so this needs a mean step of about 7.07 pixels, or any
		// movement at all while the attack window is open.
		if (ll > 52428800L || (attackTimer > 0 && ll > 0L)) {
			if (monster.lifeTimer == -1 || session.levelId == 28) {
				session.counters[team] += 30;
				IntVector2 pos = monster.body.getPosition();
				mapView.showScore(pos.vx >> 10, pos.vy >> 10, 30, 30);
			}
			monster.kill();
		}
	}

	/**
	 * Arms a ball for shooting, in phase 0 only. Another blob can always be armed, except a kind 1
	 * variant 1 blob. A non-blob ball can only be armed while this blob is sticky (state 2).
	 */
	public void onTouch(Cloth ball) {
		if (phase == 0) {
			if (ball.type == 1 && ((Player) ball.owner).kind == 1
					&& ((Player) ball.owner).variant == 1)
				return;
			if (ball.type != 1 && state != 2)
				return;
			pendingBall = ball;
			hitFrames = 3;
		}
	}

	/**
	 * If any active solver has an end on one of cloth's points, every solver on the body is
	 * cleared and the armed ball is dropped. The check costs activeCount times the cloth's point
	 * count.
	 */
	public void cancelShotIfHit(Cloth cloth) {
		boolean cancel = false;
		for (int i = 0; i < body.activeCount; i++) {
			for (int j = 0; j < cloth.points.length; j++) {
				if (body.activeSolvers[i].pointA == cloth.points[j]
						|| body.activeSolvers[i].pointB == cloth.points[j])
					cancel = true;
			}
		}
		if (cancel) {
			body.clearSolvers();
			pendingBall = null;
		}
	}

	/**
	 * y is a liquid row index; the splash is placed at pixel row y << 5.
	 */
	public void spawnSplash(int y) {
		int x = body.getCentroid().vx >> 10;
		// Pixel x shifted by 5 gives the 32-pixel column. A liquid column found below is
		// splashed at its centre pixel.
		int r = x >> 5;
		if (!session.isLiquid(r, y)) {
			// bounds are fixed point, so >> 15 turns them into 32-pixel columns; the search goes
			// left as far as the body's left edge, then right as far as its right edge.
			int min = body.getBounds()[0] >> 15;
			int i;
			for (i = r - 1; i >= min && !session.isLiquid(i, y); i--)
				;
			if (!session.isLiquid(i, y)) {
				min = body.getBounds()[2] >> 15;
				for (i = r + 1; i <= min && !session.isLiquid(i, y); i++)
					;
			}
			// Example: the centroid at pixel 100 is column 3; if column 3 is dry but column 2 is
			// liquid, x becomes 2 * 32 + 16 = 80.
			x = (i << 5) + 16;
		}
		mapView.spawnEffect(x, y << 5, 2);
	}

	/**
	 * Runs once per frame; the phase decides whether the intact, burst or re-forming logic runs.
	 * The marker block and the hitThisFrame reset run after it in every phase.
	 */
	public void update() {
		nearGoal = (mapView.stage == 6 && (session.levelId == 20
				|| session.levelId == 23 || session.levelId == 28
				|| session.levelId == 32)) || (mapView.stage == 2
						&& session.levelId == 34);
		// Level 28 script: once the team has 180 points at stage 1, the stage moves on and every
		// type 6 monster is killed.
		if (phase == 0) {
			if (session.levelId == 28 && mapView.stage == 1
					&& session.counters[team] >= 180) {
				mapView.showHint(110);
				mapView.stage++;
				for (int i = 0; i < session.monsters.length; i++) {
					if (session.monsters[i].type == 6)
						session.monsters[i].kill();
				}
			}
			// Level 32: when the first two monsters are settled and the last is not, a blob in the
			// last monster's column and at or below its row is pushed upward and made
			// frictionless.
			if (session.levelId == 32 && session.monsters[0].isSettled()
					&& session.monsters[1].isSettled()
					&& !session.monsters[session.monsters.length - 1].isSettled()) {
				if (body.getCentroid().vx >> 15 == session.monsters[session.monsters.length - 1].body.body.position.vx >> 15 &&
						body.getCentroid().vy >> 15 >= session.monsters[session.monsters.length - 1].body.body.position.vy >> 15) {
					body.addForceAll(new IntVector2(0, -5000));
					pendingState = 1;
				}
			}
			int[] bounds = body.getBounds();
			// Only non-scripted blobs (kind other than 1, or variant 0) collect tiles. The
			// bounding box is turned into cells and clamped to the map before the scan.
			if (kind != 1 || variant == 0) {
				int ix = bounds[0] >> 15;
				int iy = bounds[1] >> 15;
				int ax = bounds[2] >> 15;
				int ay = bounds[3] >> 15;
				ix = ix < 0 ? 0 : ix;
				iy = iy < 0 ? 0 : iy;
				ax = ax >= session.mapWidth ? session.mapWidth - 1 : ax;
				ay = ay >= session.mapHeight ? session.mapHeight - 1 : ay;
				IntVector2 vec = new IntVector2();
				for (int i = ix; i <= ax; i++) {
					for (int j = iy; j <= ay; j++) {
						byte tile = session.tileLayers[1][i][j];
						// A pickup counts only if the cell centre, (i << 15) + 16384, lies inside
						// the ring, not merely inside its bounding box.
						if (tile == 8 || tile == 9 || tile == 70) {
							vec.vx = (i << 15) + 16384;
							vec.vy = (j << 15) + 16384;
							if (body.containsPoint(vec)) {
								switch (tile) {
								case 8:
									if (team == session.primaryIndex) {
										session.game.playSound(1, false);
										mapView.spawnEffect(vec.vx >> 10, vec.vy >> 10, 5);
									}
									// Each power tile gives a tenth of the 102400 maximum, clamped
									// so power never passes it.
									power += 10240;
									if (power > 102400)
										power = 102400;
									// In mode 2 each pickup is queued as {flags, x, y}; bit 1
									// marks the secondary team and bit 2 a power tile rather than
									// a score tile.
									if (session.mode == 2) {
										byte matchFlags = 2;
										if (this.team == session.secondaryIndex)
											matchFlags |= 1;
										session.pendingEdits.addElement((new byte[] { matchFlags, (byte) i, (byte) j }));
									}
									break;
								case 9:
									if (this.team == session.primaryIndex) {
										session.game.playSound(2, false);
										mapView.spawnEffect(vec.vx >> 10, vec.vy >> 10, 4);
									}
									session.counters[this.team] += 10;
									mapView.showScore(vec.vx >> 10, vec.vy >> 10, 10, 10);
									if(session.mode == 2) {
										byte matchFlags = 0;
										if(team == session.secondaryIndex)
											matchFlags |= 1;
										session.pendingEdits.addElement((new byte[] {matchFlags, (byte)i, (byte)j}));
									}
									break;
								// Item tile: records the find, shows the text from getLines(85)
								// with the item name appended, and sets nextPhase to 6.
								case 70:
									if (team == session.primaryIndex)
										session.game.playSound(2, false);
									int entryId = TextUtil.itemForLevel(session.levelId);
									session.game.recordFind(entryId, -1);
									session.tileLayers[1][i][j] = -1;
									// getLines(85) must return at least one line; every line but
									// the last is copied, and the last gets the item name
									// appended.
									byte[][] data = session.textUtil.getLines(85), data2 = new byte[data.length][];
									System.arraycopy(data, 0, data2, 0, data.length - 1);
									data2[data2.length - 1] = TextUtil.concat(new byte[][] { 
										data[data.length - 1],
										{TextUtil.encodeChar(3, ' ')},
										TextUtil.encode(3, Main.itemNames[entryId]) 
									});
									mapView.offsetX = 0;
									mapView.offsetY = -11;
									session.gameView.setText(data2, 3, 3, -11579569, Display.height / 2 - 20);
									session.nextPhase = 6;
									break;
								}
								// Every collected tile is cleared so it cannot be taken twice.
								session.tileLayers[1][i][j] = -1;
							}
						} else if (tile == 13) {
							nearGoal = true;
						} else if (tile == 43 && session.mode == 1) {
							session.itemsFound[team]++;
							session.tileLayers[1][i][j] = -1;
							// itemFlags stays null if no item cell matches; if several
							// match, the last one wins.
							int[] itemFlags = null;
							for (int k = 0; k < session.game.itemCells.length; k++) {
								if (session.game.itemCells[k][0] == i && session.game.itemCells[k][1] == j) {
									itemFlags = session.game.recordFind(TextUtil.itemForLevel(session.levelId), k);
								}
							}
							if (team == session.primaryIndex)
								mapView.setItemFlags(itemFlags);
							else if(session.mode == 2)
								session.pendingEdits.addElement((new byte[] {16}));
						} else if (session.triggerColumns[i] && session.triggerRows[j]) {
							boolean done = false;
							for (int k = 0; k < session.triggerCount; k++) {
								if (session.triggers[k][0] == i
										&& session.triggers[k][1] == j) {
									short type = session.triggers[k][2];
									// On level 35, type 3 only resets the stage to 0, and type 131
									// fires only at stage 0 and is never removed, so it can fire
									// again.
									boolean flag2 = session.levelId == 35
											&& type == 131;
									boolean flag3 = session.levelId == 35
											&& type == 3;
									if (flag3)
										mapView.stage = 0;
									else if (!flag2 || mapView.stage == 0) {
										done = true;
										if(session.mode == 2) {
											if(session.variant == 2 || (session.variant == 3 &&
													TextUtil.isBonusLevel(session.levelId))) {
												mapView.showHint(type);
												session.pendingEdits.addElement(new byte[] {14, (byte)type});
											}
										} else if (team == session.primaryIndex)
											mapView.showHint(type);
										// Removes every trigger of the same type within 4 cells of
										// this one by swapping in the last entry; l-- re-checks
										// the entry that was swapped in.
										if (!flag2 && !flag3) {
											for (int l = 0; l < session.triggerCount; l++) {
												if (session.triggers[l][2] == type
														&& session.triggers[l][0] >= i - 4
														&& session.triggers[l][0] <= i + 4
														&& session.triggers[l][1] >= j - 4
														&& session.triggers[l][1] <= j + 4) {
													session.triggerRows[session.triggers[l][1]] = session.triggerColumns[session.triggers[l][0]] = false;
													session.triggerCount--;
													if (l != session.triggerCount)
														session.triggers[l] = session.triggers[session.triggerCount];
													session.triggers[session.triggerCount] = null;
													l--;
												}
											}
										}
									}
									// Leaves the search at once, so the array just compacted is
									// not walked any further.
									break;
								}
							}
							// Clearing a row or column flag above can also clear it for triggers
							// that remain, so every remaining trigger's flags are set again.
							if (done) {
								for (int k = 0; k < session.triggerCount; k++) {
									session.triggerRows[session.triggers[k][1]] = session.triggerColumns[session.triggers[k][0]] = true;
								}
							}
						}
					}
				}
			}
			// Example: a shot sets attackTimer to 0; it passes -20 after 21 frames, and only then
			// can shotReady start a new 56-frame attack.
			if (attackTimer != Integer.MIN_VALUE)
				attackTimer--;
			// A ball set by onTouch stays hittable for hitFrames frames, then is dropped.
			if (pendingBall != null) {
				hitFrames--;
				if (hitFrames == 0)
					pendingBall = null;
			}
			// -1 means no liquid row under the body bounds.
			int nx = session.findLiquidRow(bounds);
			// A splash sound and effect happen only on entering liquid, not while staying in it,
			// and only when the mean motion is large enough; particles need the top of the body to
			// be above the surface row.
			if (nx != -1) {
				if (Geometry.intersects(mapView.viewport, bounds)) {
					if (!inLiquid
							&& body.getMeanDelta().lengthSquared() > 10240) {
						session.game.playSound(7, false);
						if (mapView.effectsDetail > 0 && !GameSession.inAcid)
							spawnSplash(nx);
					}
					if (mapView.effectsDetail > 1
							&& body.getBounds()[1] >> 15 < nx)
						mapView.spawnParticles(body.getCentroid().vx >> 10, nx << 5, 16, 1);
				}
				this.inLiquid = true;
				// The surface row goes back into fixed point, nx << 15, for the buoyancy pass.
				body.applyBuoyancy(nx << 15, 200, 5, false);
				// Acid takes 2048 a frame, so full power of 102400 lasts 50 frames.
				if (GameSession.inAcid)
					drainPower(2048);
			} else
				this.inLiquid = false;
			// Scripted blobs set their own input before applyMovement reads it.
			if (kind == 1 && variant > 0) {
				steerByRole();
			}
			applyMovement();
			// The collapse check is skipped on level 32.
			if (session.levelId != 32)
				checkCollapsed();
		} else if (phase == 1) {
			body.invalidateBounds();
			body.clearCaches();
			body.clampSegments();
			// idleCounter also advances in the check below, so it can rise by two per frame when both
			// conditions hold.
			if (session.mode == 1 && this.idleCounter++ >= 100) {
				if (kind == 0)
					this.session.nextPhase = 2;
				else if(variant == 3 && session.units[session.primaryIndex].phase == 0 &&
						!session.units[session.primaryIndex].nearGoal) {
					mapView.showHint(129);
				}
			}
			if ( (session.variant == 4 || session.variant == 5) && this.idleCounter++ >= 50) {
				session.nextPhase = 5;
				if(session.mode == 2)
					session.pendingCommand = 3;
				// The point goes to the other team: slot becomes 1 for team 0 and 0 for any other
				// team.
				session.slot = (team == 0 ? 1 : 0);
				session.counters[session.slot]++;
			}
		} else if (phase == 2) {
			phaseTimer++;
			if (phaseTimer == 10) {
				phaseTimer = 0;
				phase = 0;
			}
		}
		// Markers update only at high effects detail or on level 11, the same test drawing and
		// drainPower use.
		if (mapView.effectsDetail > 1 || session.levelId == 11) {
			for (int i = 0; i != markerCount; i++) {
				int[] markerState = markerStates[i];
				if ((session.mode == 1 && !Geometry.intersects(mapView.viewport,
						markers[i].getBounds()))
						|| (session.mode == 2 && !mapView.isInView(markers[i].getBounds()))) {
					// A marker out of view is put straight into the fade with step 3, so the step below
					// reaches 4 and removes it this same frame.
					markerState[0] = 30;
					markerState[1] = 3;
				}
				// Age climbs to 29 and waits there while the marker body's flag bit 1 is clear;
				// once the bit is set it becomes 30, and the fade steps 0 to 3 then last four
				// frames.
				if (markerState[0] == 30) {
					if (++markerState[1] == 4) {
						session.physics.removeCircleAt(markers[i].slot);
						markerCount--;
						// The last marker's values are copied into this slot's own state row
						// rather than swapping the row arrays, so each row stays tied to its slot;
						// i-- then handles the moved marker this frame.
						if (i != markerCount) {
							markers[i] = markers[markerCount];
							markerState[0] = markerStates[markerCount][0];
							markerState[1] = markerStates[markerCount][1];
						}
						markers[markerCount] = null;
						i--;
					}
				} else if (markerState[0] >= 29
						&& (markers[i].body.flags & 1) == 0)
					continue;
				else
					markerState[0]++;
			}
			if (hitCooldown > 0)
				hitCooldown--;
		}
		// hitThisFrame only lasts until the end of update, after applyMovement has read it.
		hitThisFrame = false;
	}

	public boolean isMoving() {
		return this.phase == 1;
	}

	/**
	 * If the absolute area falls below half of restArea, all power is drained, and that launches
	 * the player.
	 */
	private void checkCollapsed() { // A collapsed body loses all its power
		int area = body.signedArea();
		area = (area < 0 ? -area : area);
		if (area < body.restArea >> 1)
			drainPower(102400);
	}

	/**
	 * Bursts the intact blob into one physics circle per ring point. Scripted variants 1 and 2
	 * never burst. The body leaves physics before its points are added as circles, so the same
	 * point is never simulated both ways.
	 */
	public void launch() {
		if (phase == 0) {
			if (kind == 1 && variant != 0 && variant != 3)
				return;
			if (Geometry.intersects(mapView.viewport, body.getBounds()))
				session.game.playSound(4, false);
			phase = 1;
			idleCounter = 0;
			session.physics.removeBody(body);
			int j = body.points.length;
			for (int i = 0; i < j; i++) {
				// Only non-scripted blobs get tracker type 6; every tracker gets this blob as its
				// owner.
				Tracker tracker = new Tracker(body.points[i], 4096);
				if (kind != 1 || variant == 0)
					tracker.type = 6;
				tracker.owner = this;
				session.physics.addCircle(tracker);
			}
			ballCount = j;
			lastIndex = -1;
		}
	}

	/**
	 * Does nothing while the game view is paused. Setting phaseTimer to 2 starts draw's red flash.
	 * At zero power the blob launches.
	 */
	public void drainPower(int amount) {
		if (session.gameView.paused)
			return;
		if (this.team == session.primaryIndex)
			session.game.vibrate(Main.vibrateTime / Main.vibrateScale);
		phaseTimer = 2;
		power -= amount;
		if (power <= 0) {
			power = 0;
			launch();
		}
		// hitCooldown, counted down in update, keeps a stream of hits from spawning markers on
		// every frame.
		if ((mapView.effectsDetail > 1 || session.levelId == 11) && hitCooldown == 0) {
			hitCooldown = 2;
			// One marker per 1024 of damage, at least one, until all 16 slots are used. Example:
			// acid's 2048 spawns 2; a drain of 102400 asks for 100 but stops at 16.
			int j = amount >> 10;
			if (j == 0)
				j = 1;
			int bounds[] = body.getBounds();
			for (int k = 0; markerCount != 16 && k < j; k++) {
				// Each marker starts at a random spot inside the body's bounds, inset 5 pixels at
				// the sides and top and 10 at the bottom.
				MotionPredictor mass = new MotionPredictor(new IntVector2(Geometry.randomInRange(
								bounds[0] + 5120, bounds[2] - 5120),
								Geometry.randomInRange(bounds[1] + 5120, bounds[3] - 10240)), 2048);
				// lastPosition is offset from position by up to 3 pixels sideways and 2 to 3
				// pixels lower.
				mass.lastPosition.vx = mass.position.vx + Geometry.randomInRange(-3072, 3072);
				mass.lastPosition.vy = mass.position.vy + Geometry.randomInRange(2048, 3072);
				markers[markerCount] = new Tracker(mass, 5120);
				markers[markerCount].passive = true;
				session.physics.addCircle(markers[markerCount]);
				markerStates[markerCount][0] = 0;
				markerStates[markerCount][1] = 0;
				markerCount++;
			}
		}
	}

	/**
	 * Produces this frame's input for scripted blobs from mapView.stage, replacing whatever input
	 * was there. Cell numbers come from the centroid >> 15, so they are 32-pixel cells.
	 */
	private void steerByRole() {
		clearInput();
		switch (variant) {
		case 1:
			IntVector2 pos = body.getCentroid();
			if (session.tileLayers[1][pos.vx >> 15][pos.vy >> 15] == 13)
				this.mapView.showHint(67);
			// Variant 1 walks a fixed route; reaching each cell threshold moves the stage on, and
			// stages 4, 5 and 8 send it back to an earlier stage when the blob falls too low.
			switch (this.mapView.stage) {
			case 0:
				if (body.getCentroid().vx >> 15 < 7)
					wantsRight = true;
				else if (body.getCentroid().vx >> 15 > 7)
					wantsLeft = true;
				break;
			case 1:
				pendingState = 0;
				wantsRight = true;
				if (body.getCentroid().vx >> 15 >= 10)
					this.mapView.stage++;
				break;
			case 2:
				pendingState = 2;
				wantsRight = true;
				if (body.getCentroid().vx >> 15 >= 13)
					this.mapView.stage++;
				break;
			case 3:
				pendingState = 0;
				wantsRight = true;
				if (body.getCentroid().vx >> 15 > 28)
					this.mapView.stage++;
				break;
			case 4:
				pendingState = 2;
				wantsRight = true;
				wantsUp = true;
				if (body.getCentroid().vy >> 15 <= 5)
					this.mapView.stage++;
				else if (body.getCentroid().vx >> 15 < 29
						&& body.getCentroid().vy >> 15 >= 10)
					this.mapView.stage = 2;
				break;
			case 5:
				pendingState = 2;
				wantsLeft = true;
				wantsUp = true;
				if (body.getCentroid().vx >> 15 < 27)
					this.mapView.stage++;
				else if (body.getCentroid().vx >> 15 < 29
						&& body.getCentroid().vy >> 15 >= 10)
					this.mapView.stage = 2;
				break;
			case 6:
				pendingState = 0;
				wantsDown = true;
				wantsLeft = true;
				if (body.getCentroid().vx >> 15 <= 22)
					this.mapView.stage++;
				break;
			case 7:
				pendingState = 2;
				wantsUp = true;
				wantsLeft = true;
				if (body.getCentroid().vy >> 15 <= 1)
					this.mapView.stage++;
				break;
			case 8:
				pendingState = 0;
				wantsRight = true;
				if (body.getCentroid().vy >> 15 >= 18)
					this.mapView.stage++;
				else if (body.getCentroid().vx >> 15 <= 30
						&& body.getCentroid().vy >> 15 >= 5)
					this.mapView.stage = 7;
				break;
			case 9:
				pendingState = 2;
				wantsRight = true;
				break;
			}
			break;
		case 2:
			if (mapView.stage == 0)
				mapView.stage = 1;
			// Variant 2 follows units[0]. When the target is above it and inside rows 0 to 14, it
			// climbs toward the side the target is on, left of column 7 or right of it, up to
			// columns 1 and 13. Otherwise it moves straight toward the target on each axis.
			if (mapView.stage == 1) {
				Player f = session.units[0];
				pendingState = 2;
				IntVector2 ca = f.body.getCentroid();
				pos = body.getCentroid();
				IntVector2 diff = ca.difference(pos);
				if (ca.vy < pos.vy && pos.vy >> 15 > 1 && ca.vy >> 15 < 15) {
					int fx = ca.vx >> 15;
					int ax = pos.vx >> 15;
					if (fx < 7) {
						if (ax > 1)
							wantsLeft = true;
						wantsUp = true;
					} else if (fx > 7) {
						if (ax < 13)
							wantsRight = true;
						wantsUp = true;
					}
				} else {
					if (diff.vx > 0)
						wantsRight = true;
					else if (diff.vx < 0)
						wantsLeft = true;
					if (diff.vy > 0) {
						wantsDown = true;
					} else if (diff.vy < 0)
						wantsUp = true;
				}
			}
			break;
		// Variant 3 keeps both movers stopped at stage 0. At any other stage it forces the stage
		// to 1, starts the movers, and chases units[0], climbing while it holds no ball and is
		// below row 5.
		case 3:
			if (this.mapView.stage == 0) {
				session.movers[0].stop();
				session.movers[1].stop();
			} else {
				this.mapView.stage = 1;
				if (!session.movers[0].moving) {
					session.movers[0].move((byte) 0, 0);
					session.movers[1].move((byte) 0, 0);
				}
				Player f = session.units[0];
				pendingState = 2;
				IntVector2 ca = f.body.getCentroid();
				pos = body.getCentroid();
				IntVector2 diff = ca.difference(pos);
				if (diff.vx > 0)
					wantsRight = true;
				else if (diff.vx < 0)
					wantsLeft = true;
				if (pendingBall == null && pos.vy >> 15 > 5) {
					wantsUp = true;
				} else {
					if (diff.vy > 0) {
						wantsDown = true;
					} else if (diff.vy < 0)
						wantsUp = true;
				}
			}
			break;
		}
	}

	/**
	 * readyToSteer comes back true, so a held analog stick can trigger a slide again.
	 */
	public void clearInput() {
		shotReady = wantsRight = wantsLeft = wantsDown = wantsUp = false;
		steerY = steerX = 0;
		readyToSteer = true;
	}

	/**
	 * Turns this frame's input into velocity. Level scripts go first, then the shot, attack and
	 * state changes, the slide, the linear push, and finally the roll. inputFlags is cleared at
	 * the end.
	 */
	private void applyMovement() {
		if (session.levelId == 0) {
			if (mapView.stage == 0) {
				wantsRight = true;
				pendingState = 2;
				if (body.getCentroid().vx >> 15 >= 7) {
					mapView.stage++;
					mapView.showHint(9);
				}
			} else if (mapView.stage == 1) {
				wantsRight = true;
			} else if (mapView.stage == 2) {
				pendingState = 0;
				wantsRight = false;
			} else if (mapView.stage >= 3) {
				mapView.clearItemFlags();
				wantsRight = true;
			}
		} else if (session.levelId == 14 && kind == 0) {
			// After passing the x limit at stage 0 on level 14, every point's lastPosition is set
			// to its position and a hint is shown.
			if (mapView.stage == 0 && body.getCentroid().vx > 206438) {
				mapView.stage = 1;
				for (int i = 0; i < body.points.length; i++)
					body.points[i].lastPosition.copyFrom(body.points[i].position);
				mapView.showHint(61);
			}
		} else if (session.levelId == 34) {
			// On level 34 at stage 0 the method returns before any input is applied, so inputFlags
			// is also not cleared that frame.
			if (mapView.stage == 0)
				return;
		} else if (session.levelId == 35) {
			if (mapView.stage == 2) {
				clearInput();
				wantsRight = true;
				pendingState = 0;
			}
		} else if (session.levelId == 28) {
			if (mapView.stage == 2) {
				clearInput();
				wantsRight = true;
				wantsUp = true;
				pendingState = 0;
			}
		}
		// Shoots the armed ball along the unit vector from the blob to the ball. The ball's speed
		// factor is 57 for another variant 2 blob, 28 for any other blob and 114 for a non-blob
		// ball, times 100. The same vector is then rescaled by a negative factor and added to this
		// body, so the recoil points away from the ball.
		if (shotReady && pendingBall != null) {
			if(team == session.primaryIndex)
				session.game.playSound(0, false);
			else
				session.pendingEdits.addElement(new byte[] {9});
			IntVector2 diff = pendingBall.getCentroid().difference(body.getCentroid());
			diff.normalize();
			boolean flag1 = pendingBall.type == 1;
			boolean flag2 = flag1
					&& ((Player) pendingBall.owner).variant == 2;
			boolean flag3 = flag1
					&& ((Player) pendingBall.owner).variant == 3;
			if (flag1)
				((Player) pendingBall.owner).body.clearSolvers();
			int ival = flag2 ? 57 : (flag1 ? 28 : 114);
			diff.scale(ival * 100);
			pendingBall.addVelocityAll(diff);
			diff.scale((flag2 || flag3) ? -512 : (flag1 ? -1024 : -256));
			body.addVelocityAll(diff);
			body.clearSolvers();
			pendingBall = null;
			attackTimer = 0;
		}
		// attackTimer < -20 means at least 21 frames since the last hit reset it to 0 (or none yet),
		// so the 56-frame attack cannot be chained.
		if (shotReady && attackTimer < -20)
			attackTimer = 56;
		// Leaving the sticky state drops any held solvers and the armed ball, since they only make
		// sense while sticky.
		if (state != pendingState) {
			if (pendingState != 2 && state == 2) {
				body.clearSolvers();
				pendingBall = null;
			}
			state = pendingState;
		}
		boolean allowSlide = false;
		IntVector2 selCenter = body.getContactCenter();
		// A slide needs a fresh press of Up, or the stick pushed above -100, while the body is in
		// contact (stateBits bit 1) with its contact centre below it within 45 degrees of straight
		// down, since |vx| < vy.
		if (slideTimer == 0
				&& ((wantsUp && !wasPushing) || (readyToSteer && steerY < -100))
				&& (body.stateBits & 1) != 0 && (selCenter.vx < selCenter.vy)
				&& (selCenter.vx > -selCenter.vy) && selCenter.vy > 0) {
			// Slide
			readyToSteer = false;
			// With stateBits bit 2 clear the slide fires at once; otherwise slideTimer starts a
			// delay that the block below ends.
			if ((body.stateBits & 2) == 0)
				allowSlide = true;
			else
				slideTimer = 1;
		} else if (!wantsUp && steerY >= -100)
			slideTimer = 0;
		if (slideTimer > 0) {
			int[] bounds = body.getBounds();
			// A delayed slide fires after more than 10 frames, or already on its second frame if
			// the body is squashed below 1.4 times its size. Example: size 24 gives a limit of
			// 24576 * 14 / 10 = 34406 fixed units, about 33.6 pixels.
			if (++slideTimer > 10 || (slideTimer == 2)
					&& (bounds[3] - bounds[1] < (size << 10) * 14 / 10)) {
				allowSlide = true;
				slideTimer = 0;
			}
		}
		// Remembering last frame's Up is what makes the slide test above react to the press, not to
		// holding it.
		wasPushing = wantsUp;
		// For the analog stick, readyToSteer must see it back at or above -100 before it can
		// trigger another slide.
		if (!readyToSteer && steerY >= -100)
			readyToSteer = true;
		else if (readyToSteer && steerY < -100)
			readyToSteer = false;
		if (state == 1)
			body.friction = 0;
		else
			body.friction = 1024;
		body.setSticky(state == 2);
		// The slide impulse points up. Each point's height above the lowest point is found as its
		// dot product with (0, -1024), then >> 10; j counts the points with flag bit 1 set.
		if (allowSlide && !selCenter.isZero()) {
			IntVector2 vec = new IntVector2(0, -1024);
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, j = 0, n = body.points.length;
			int[] dots = new int[n];
			for (int i = 0; i < n; i++) {
				dots[i] = (body.points[i].position.vx * vec.vx + body.points[i].position.vy
						* vec.vy) >> 10;
				if (dots[i] < min)
					min = dots[i];
				if (dots[i] > max)
					max = dots[i];
				if ((body.points[i].flags & 1) != 0)
					j++;
			}
			int size = max - min;
			// If all points are level (size 0) or no point has flag bit 1 there is no impulse,
			// which also keeps the scale below from dividing by zero.
			if (size != 0 && j > 0) {
				if (this.team == session.primaryIndex)
					session.game.playSound(0, false);
				else if (session.mode == 2)
					session.pendingEdits.addElement(new byte[] {11});
				vec.scale(25000);
				// The impulse grows with the share of flagged points and shrinks with the body's
				// height span; the long arithmetic keeps j << 20 from overflowing.
				vec.scale((int) ((((long) j) << 20) / (((long) size) * n)));
				for (int i = 0; i < n; i++) {
					// Only points without flag bit 1 get the impulse, in proportion to their
					// height above the lowest point, so the top of the ring gets the most.
					if ((body.points[i].flags & 1) == 0) {
						dots[i] -= min;
						body.points[i].velocity.vx += (((long) vec.vx * (long) dots[i]) >> 10);
						body.points[i].velocity.vy += (((long) vec.vy * (long) dots[i]) >> 10);
					}
				}
			}
			if (state == 2)
				body.clearSolvers();
		}
		// A sticky blob that was hit this frame or holds a linked solver counts as linked, and
		// moves faster and climbs.
		boolean linked = state == 2 && (hitThisFrame || body.hasLinkedSolver());
		IntVector2 vec = new IntVector2();
		// Horizontal push: 150 linked, 100 in liquid without stateBits bit 2, otherwise 50.
		if (wantsLeft || wantsRight) {
			int dir = wantsLeft ? -1 : (wantsRight ? 1 : 0);
			vec.addXY(
					dir
							* (linked ? 150 : inLiquid
									&& (body.stateBits & 2) == 0 ? 100 : 50), 0);
		}
		if (wantsUp) {
			// Climbing: with the contact above, the full -350 applies; otherwise -350 is scaled by
			// |vx| / length of the contact centre. A contact at the side climbs at full strength
			// and one directly below adds nothing.
			if (linked) {
				if (selCenter.vy < 0)
					vec.addXY(0, -350);
				else {
					if (!selCenter.isZero())
						vec.addXY(0, (int) (-350L
								* (selCenter.vx < 0 ? -selCenter.vx
										: selCenter.vx) / selCenter
										.length()));
				}
			} else {
				if (!inLiquid)
					vec.addXY(0, -100);
			}
		}
		// While a slide is pending, the body is pressed down by 1000 each frame.
		if(slideTimer > 0)// (only) preparing for a slide
			vec.addXY(0, 1000);
		else if (wantsDown)
			vec.addXY(0, ((body.stateBits & 2) != 0) ? 500 : inLiquid ? 400
					: 100);
		// The analog stick only counts when digital input gave no push; each value is scaled by
		// stick/127. Example: steerX 64 on land, not linked, gives 64 * 50 / 127 = 25.
		if(vec.isZero()) {
			if(steerX != 0)
				vec.addXY(steerX * (linked ? 150 : inLiquid
						&& (body.stateBits & 2) == 0 ? 100 : 50) / 127, 0);
			if (steerY < 0)	{
				if (linked) {
					if (selCenter.vy < 0)
						vec.addXY(0, (-steerY * -350) / 127);
					else {
						if (!selCenter.isZero())
							vec.addXY(
									0,
									-steerY
											* (int) (-350L
													* (selCenter.vx < 0 ? -selCenter.vx
															: selCenter.vx) / selCenter
													.length()) / 127);
					}
				} else if (!inLiquid)
						vec.addXY(0, -steerY * -100 / 127);
			}
			if (steerY > 0)
				vec.addXY(0, steerY * (((body.stateBits & 2) != 0) ? 500 : inLiquid ? 400
						: 100) / 127);
		}
		// inputFlags bits: 0x82 pushes right, 0x44 pushes left, 0xC0 lifts by 350 and, if neither
		// is set, 8 lifts by 700. Example: 0x80 alone adds both +150 x and -350 y.
		if ((inputFlags & 0x82) != 0)
			vec.addXY(150, 0);
		if ((inputFlags & 0x44) != 0)
			vec.addXY(-150, 0);
		if ((inputFlags & 0xC0) != 0)
			vec.addXY(0, -350);
		else if ((inputFlags & 8) != 0)
			vec.addXY(0, -700);
		// Smaller and larger variants get their own scale factors for the whole push.
		if (variant == 1)
			vec.scale(1945);
		else if (variant == 2 || variant == 3)
			vec.scale(1331);
		if (!vec.isZero())
			body.addVelocityUnpinned(vec);
		// Rolling, only while in contact. Digital direction (with inputFlags 0x20 and 0x10 for
		// left and right) comes first and the stick is used only when it is zero. Pure Up with the
		// contact in the downward cone is left to the slide.
		if ((body.stateBits & 1) != 0) {
			IntVector2 sv = new IntVector2(
					(wantsLeft || (inputFlags & 0x20) != 0) ? -1
							: ((wantsRight || (inputFlags & 0x10) != 0) ? 1
									: 0), wantsUp ? -1 : (wantsDown ? 1 : 0));
			boolean usedSteer = false;
			if (sv.isZero()) {
				sv.set(steerX, steerY);
				usedSteer = true;
			}
			if (!sv.isZero() && !selCenter.isZero()
					&& (sv.vx != 0 || sv.vy != -1 || selCenter.vy <= 0
							|| selCenter.vx >= selCenter.vy || selCenter.vx <= -selCenter.vy)) {
				// The sign of the cross product between the contact centre and the input direction
				// decides which way the ring spins.
				int cross = selCenter.cross(sv);
				int sign = cross > 0 ? -1 : (cross < 0 ? 1 : 0);
				int opsPerRotation;
				IntVector2 svec = body.getCentroid();
				// Strength is 300 when linked or with no active solvers, otherwise 200, shifted
				// left 10; stick input is scaled by its length over 127.
				if (usedSteer)
					opsPerRotation = (sv.length() * (sign * (linked || !body.hasActiveSolvers() ? 300 : 200))
							/ 127) << 10;
				else
					opsPerRotation = (sign * (linked || !body.hasActiveSolvers() ? 300 : 200)) << 10;
				int len = body.points.length;
				for (int i = 0; i < len; i++) {
					MotionPredictor ps = body.points[i];
					// (dx, dy) is the point's offset from the centroid turned a quarter turn, so
					// the push runs along the ring.
					int dx = -ps.position.vy + svec.vy, dy = ps.position.vx - svec.vx;
					// Skipping points on either axis also keeps approxDistance away from zero
					// before the division.
					if (dx == 0 || dy == 0)
						continue;
					int lensq = Geometry.approxDistance(dx, dy);
					// Dividing by the radius makes every point get about the same tangential
					// speed, whatever its distance from the centroid.
					int amount = opsPerRotation / lensq;
					ps.velocity.vx += (dx * amount) >> 10;
					ps.velocity.vy += (dy * amount) >> 10;
				}
			}
		}
		// inputFlags only ever lasts one frame.
		inputFlags = 0;
	}

	/**
	 * Up as it was on the previous frame; the slide test uses it to react to a new press.
	 */
	public boolean wasPushing;

	/**
	 * Aim guide cache: the last cell that found a target, and that target.
	 */
	int cachedCellX, cachedCellY, cachedTargetX, cachedTargetY;

	/**
	 * Draws the markers, then the blob for its phase. In phase 0 it also moves the blink, alert,
	 * emote and heading counters one step each, so the face animates at the draw rate.
	 */
	public void draw(Graphics g) {
		if (mapView.effectsDetail > 1 || session.levelId == 11) {
			g.setColor(74, 0, 0);
			for (int i = 0; i != markerCount; i++) {
				int x = this.markers[i].body.position.vx >> 10;
				int y = this.markers[i].body.position.vy >> 10;
				if (markerStates[i][0] == 30) {
					// Fading markers shrink by step: 0 to 3 give radii 4, 3, 2 and 1 pixels.
					int size = (5 * (5 - markerStates[i][1])) / 6 << 10 >> 10;
					g.fillArc(x - size, y - size, size << 1, size << 1, 0, 360);
				} else
					g.drawImage(session.gameView.getImage((markerStates[i][0] > 15) ? 129
							: 118), x, y, 3);
			}
		}
		if (phase == 0) {
			if (this.inLiquid && mapView.effectsDetail > 1
					&& (mapView.flags & 1) == 0 && Geometry.randomInRange(0, 1) == 0) {
				IntVector2 vec = body.getCentroid();
				mapView.spawnParticles(vec.vx >> 10, vec.vy >> 10, 0, 2);
			}
			// A blink lasts five frames (0 to 4) and is followed by a 20-frame pause.
			if (blinkTimer != -1) {
				blinkTimer++;
				if (blinkTimer == 5) {
					blinkTimer = -1;
					blinkDelay = 20;
					lastHeading = 1647099;
				}
			} else {
				int diff = 1647099 - lastHeading;
				int speed = 0;
				// A blink is only tried when there is no delay left, the body is in contact and
				// the heading is within 183011 of 1647099. In mode 2 speed stays 0, so the speed
				// test always passes.
				if (blinkDelay == 0 && (body.stateBits & 1) != 0
						&& diff < 183011 && diff > -183011) {
					if(session.mode == 1) {
						speed = body.getMeanDelta().lengthSquared();
						this.speed = speed;
					}
					// When the random draw is 0 the blink starts; otherwise the next try waits 5
					// frames.
					if (speed < 1024)
						if (Geometry.randomInRange(0, 2) == 0)
							blinkTimer = 0;
						else
							blinkDelay = 5;
				}
			}
			if (blinkDelay > 0)
				blinkDelay--;
			// alertLevel climbs to 1 while an attack is running and falls back to -1 one step a
			// frame afterward.
			if (attackTimer > 0) {
				lastHeading = 1647099;
				emoteState = -1;
				if (alertLevel < 1)
					alertLevel++;
			} else {
				if (alertLevel > -1)
					alertLevel--;
				else if (emoteState == -1 && ((body.stateBits & 1) == 0)) {
					int diff = 1647099 - lastHeading;
					if (diff < 253399 && diff > -253399) {
						idleCounter++;
						if (idleCounter == 2) {
							emoteState = 0;
							idleCounter = 0;
						}
					}
				} else if (emoteState < 2 && emoteState > -1)
					emoteState++;
				else if (emoteState == 2 && (body.stateBits & 1) != 0)
					emoteState = 3;
				else if (emoteState > 2) {
					emoteState++;
					if (emoteState == 6) {
						emoteState = -1;
						idleCounter = 0;
					}
				} else
					idleCounter = 0;
			}
			// Any face animation holds the heading at 1647099; otherwise the heading eases toward
			// the contact angle, or straight down with no contact.
			if (emoteState != -1 || alertLevel != -1 || faceFrame != -1)
				lastHeading = 1647099;
			else if (blinkTimer == -1) {
				IntVector2 vec = body.getContactCenter();
				if (vec.isZero())
					vec.vy = 1024;
				int angle = vec.getAngle();
				if (lastHeading == Integer.MAX_VALUE)
					lastHeading = angle;
				else {
					int diff = angle - lastHeading;
					// The difference is folded by FULL_TURN into ±3294198 before lastHeading moves
					// one sixth of it per frame.
					if (diff < -3294198)
						diff += Geometry.FULL_TURN;
					else if (diff > 3294198)
						diff -= Geometry.FULL_TURN;
					// The heading moves a sixth of the folded difference each frame. Example: a
					// difference of 600000 moves lastHeading by 100000.
					lastHeading = Geometry.wrapAngle(lastHeading + diff / 6);
				}
			}
			bodyRenderer.update(body.points, body.getCentroid());
			int col = 0;
			if (kind == 1)
				col = -6710887;
			else
				col = BODY_COLORS[team];
			// The damage flash cycles faceFrame 0, 1, 2, 0 through the three colours: starting
			// from -1 the post-increment gives 0, and a value of 2 wraps back to 0.
			if (phaseTimer > 0) {
				if (faceFrame++ == 2)
					faceFrame = 0;
				col = new int[] {-65536, -5177344, -10878976} [faceFrame];
				phaseTimer--;
			} else
				faceFrame = -1;
			bodyRenderer.fill(session.gameView.directGraphics, col);
			try {
				if (mapView.effectsDetail > 1 && faceFrame == -1)
					drawAimGuide(g);
			} catch (Exception e) {

			}
			if (kind == 1) {
				body.draw(g, IntVector2.ZERO,
						state == 0 ? 6118749 : (state == 2 ? 13421772
								: 10834699));
			} else {
				int color = 0;
				if (state == 1) {
					if (mapView.palette == 2)
						color = 10976277;
					else
						color = 8610063;
				} else if (state == 2) {
					if (mapView.palette == 2)
						color = 12303291;
					else
						color = mapView.effectsDetail == 0 ? 8947848 : 6513507;
				} else
					color = mapView.effectsDetail == 0 ? 3552822 : 0;
				body.draw(g, IntVector2.ZERO, color);
			}
			IntVector2 vec = body.getCentroid();
			// The eyes are drawn at the centroid minus a vector built from lastHeading and 3072,
			// then turned into pixels.
			vec = vec.difference(new IntVector2(lastHeading, 3072, false));
			vec.vx >>= 10;
			vec.vy >>= 10;
			// Face images by priority: damage flash, then alert, then emote, then eyes.
			if (faceFrame != -1) {
				g.drawImage(session.gameView.getImage((kind == 1) ? 525 : 125),
						body.getCentroid().vx >> 10,
						(body.getCentroid().vy >> 10) - 1, 3);
				g.drawImage(session.gameView.getImage(126 + faceFrame), body
						.getCentroid().vx >> 10, (body.getCentroid().vy >> 10)
						- 20, 3);
			} else if (alertLevel != -1) {
				g.drawImage(session.gameView.getImage((kind == 1) ? 529 + alertLevel : 123 + alertLevel),
						body.getCentroid().vx >> 10,
						body.getCentroid().vy >> 10, 3);
			} else if (emoteState != -1) {
				// Emote frames go 0, 1, 2 and then back 2, 1, 0 for states 3 to 5. State 6 ends
				// the emote above.
				int j = emoteState < 3 ? emoteState : 5 - emoteState;
				g.drawImage(session.gameView.getImage((kind == 1) ? 526 + j : 120 + j),
						body.getCentroid().vx >> 10,
						(body.getCentroid().vy >> 10) + 1, 3);
			} else {
				if (blinkTimer == -1) {
					session.gameView.drawRotated(g, images[kind], vec,
							lastHeading - 1647099, true);
				} else if (blinkTimer != 2) {
					g.drawImage(session.gameView.getImage((blinkTimer == 0 || blinkTimer == 4) ?
												 ((kind == 1) ? 516 : 110) :
												 ((kind == 1) ? 524 : 119)),
							vec.vx, vec.vy, 3);
				}
			}
		} else if (phase == 1) {
			// Burst blob: each point is drawn as a dot unless its flag bit 16 is set.
			int j = body.points.length;
			for (int i = 0; i < j; i++) {
				MotionPredictor ps = body.points[i];
				if ((ps.flags & 16) != 0)
					continue;
				int x = ps.position.vx >> 10, y = ps.position.vy >> 10;
				if (kind == 1) {
					g.setColor(-6710887);
					g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
				} else
					g.drawImage(session.gameView.getImage(109), x, y, 3);
			}
		} else if (phase == 2) {
			if (kind == 1)
				g.setColor(-6710887);
			else
				g.setColor(Player.BODY_COLORS[team]);
			IntVector2 vec = body.getCentroid();
			// The disc grows with phaseTimer; at 5 the radius is 12 pixels and at 9 it is 21.
			int r = (phaseTimer * 24 / 10) << 10 >> 10;
			g.fillArc((vec.vx >> 10) - r, (vec.vy >> 10) - r, r << 1, r << 1, 0, 360);
		}
	}

	/**
	 * Draws dots on the ring edges that face the nearest visible target tile, pointing the way. It
	 * returns early when the centroid is outside the map or on a negative or solid tile in layer
	 * 0.
	 */
	private void drawAimGuide(Graphics g) {
		IntVector2 vec = body.getCentroid();
		int cellX = vec.vx >> 15, cellY = vec.vy >> 15, targetX = -1, targetY = 0;
		if (cellX < 0 || cellY < 0 || cellX >= session.mapWidth
				|| cellY >= session.mapHeight)
			return;
		byte lv = session.tileLayers[0][cellX][cellY];
		if(lv <= -1 || GameSession.SOLID_TILES[lv])
			return;
		int len = body.points.length, dx, dy;
		// The target search runs only when the body has changed cell. It saves the cache
		// only when a target is found, so cells without one search every frame.
		if (cachedCellX != cellX || cachedCellY != cellY) {
			// Searches a window up to 8 cells each way, clamped to the map, for layer-0 tiles 8, 9
			// or 30 or layer-2 tile 37 that mapView.canSee reaches; the nearest by squared cell
			// distance wins.
			int minDist = Integer.MAX_VALUE, unx = cellX - 8, uny = cellY - 8, umx = cellX
					+ 8, umy = cellY + 8;
			unx = unx < 0 ? 0 : unx;
			uny = uny < 0 ? 0 : uny;
			umx = umx >= session.mapWidth ? session.mapWidth - 1 : umx;
			umy = umy >= session.mapHeight ? session.mapHeight - 1 : umy;
			for (int i = unx; i <= umx; i++) {
				for (int j = uny; j <= umy; j++) {
					byte cell = session.tileLayers[0][i][j];
					if ((cell == 8 || cell == 9 || cell == 30 || (session.tileLayers[2][i][j]) == 37)
							&& mapView.canSee(vec.vx, vec.vy, i << 15, j << 15)) {
						dx = i - cellX;
						dy = j - cellY;
						int dist = dx * dx + dy * dy;
						if (dist < minDist) {
							targetX = i;
							targetY = j;
							minDist = dist;
						}
					}
				}
			}
		} else {
			targetX = cachedTargetX;
			targetY = cachedTargetY;
		}
		// Palette 2 falls back to a point 2 cells left and 4 up. An x of -1 is moved to -2 so it
		// is not read as "no target".
		if (this.mapView.palette == 2 && targetX == -1) {
			targetX = (vec.vx >> 15) - 2;
			targetY = (vec.vy >> 15) - 4;
			if (targetX == -1)
				targetX = -2;
		}
		if (targetX != -1) {
			cachedCellX = cellX;
			cachedCellY = cellY;
			cachedTargetX = targetX;
			cachedTargetY = targetY;
			// Aim vector from the centroid to the target cell centre, normalised to length 1024.
			dx = (targetX << 15) + 16384 - vec.vx;
			dy = (targetY << 15) + 16384 - vec.vy;
			int dst = Geometry.approxDistance(dx, dy);
			int uvx = (int) (((long) dx << 10) / dst);
			int uvy = (int) (((long) dy << 10) / dst);
			g.setColor(AIM_COLORS[mapView.palette][this.kind][0], AIM_COLORS[mapView.palette][this.kind][1], AIM_COLORS[mapView.palette][this.kind][2]);
			// i, j and k start at the last three points so the first edge wraps around the ring;
			// l, i, j, k then walk forward together.
			for (int i = len - 1, j = len - 2, k = len - 3, l = 0; l < len; k = j, j = i, i = l, l++) {
				IntVector2 pc = body.points[l].position;
				IntVector2 pa = body.points[i].position;
				IntVector2 pb = body.points[j].position;
				IntVector2 pk = body.points[k].position;
				int cty = pa.vy - pb.vy, ctx = pb.vx - pa.vx;
				// The edge normal must face the target, and both dot products between neighbouring
				// edge vectors must be zero or less, so neither corner folds back sharper than a
				// right angle.
				if ((cty * uvx + ctx * uvy) > 0
						&& (ctx * (pc.vx - pa.vx) - cty * (pc.vy - pa.vy)) <= 0
						&& (ctx * (pb.vx - pk.vx) - cty * (pb.vy - pk.vy)) <= 0) {
					int linelen = Geometry.approxDistance(cty, ctx);
					int nx = (int) (((long) cty << 10) / linelen);
					int ny = (int) (((long) ctx << 10) / linelen);
					// |crossp| < 341 out of 1024 keeps edges whose normal is within about 19.5
					// degrees of the aim.
					int crossp = ((nx * uvy) - (ny * uvx)) >> 10;
					if (crossp < 341 && crossp > -341) {
						// The dot sits at the edge midpoint moved 5 pixels against the normal.
						int x = (pa.vx + pb.vx >> 1) - 5 * nx, y = (pa.vy + pb.vy >> 1)
								- 5 * ny;
						nx = (nx < 0) ? -nx : nx;
						ny = (ny < 0) ? -ny : ny;
						// Each radius is 2 to 10 pixels and flattened along the normal. Example: a
						// horizontal normal (|nx| 1024) gives rd 2 and ud 10, a tall thin dot.
						int rd = 8 * (1024 - nx) >> 10, ud = 8 * (1024 - ny) >> 10;
						rd += 2;
						ud += 2;
						g.fillArc((x >> 10) - rd, (y >> 10) - ud, rd << 1, ud << 1, 0, 360);
					}
				}
			}
		}
	}

	/**
	 * One-frame bitmask of extra pushes, read and cleared only by applyMovement.
	 */
	public int inputFlags;
}
