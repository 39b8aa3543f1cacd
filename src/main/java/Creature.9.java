class Creature {

  private static byte[] dataBuffer;
  private static Creature[] bodies;
  static Creature[] creatures;
  boolean visible = true;
  int type;
  int frameNo;
  int lastAction = -1;
  int lastEvent = -1;
  int targetX;
  int targetY;
  int phase2;
  int linkedId = -1;
  int cooldown2;
  int alarm;
  int state;
  boolean arrived;
  int timer;
  private int distance;
  int counter;
  int jumpTimer;
  int[] edges = new int[4];
  int[] collisionBox = new int[4];
  int[] bounds2 = new int[4];
  int slideX;
  int accelY;
  int posX;
  int posY;
  int prevX;
  int prevY;
  int[] frameBoxX;
  private int[] commandArgs;
  boolean acted;
  boolean facingLeft;
  boolean carried;
  int dropX;
  int dropY;
  int attackMode;
  int moveCounter;
  static Player player;
  int frameIndex;
  private boolean active;
  private boolean blocked2 = false;

  static int endX;
  static int endY;
  static int hitSpriteIndex;

  static int spriteCount;
  static int activeCount;
  private static int loadedCount;
  private static Creature[] guards;
  private static Creature[] items;
  static Creature[] sprites;
  static Creature[] targets;

  int animFrame2;
  private int attackRange;
  private int attackCount;

  private static int[][] animPairs = { { 0, 15, 12 }, { 1, 16, 13 } };
  private static int[][] dirTable = { { 4, 8, 0 }, { 7, 11, 3 }, { 5, 9, 1 }, { 6, 10, 2 } };

  // ids of the creatures standing on this one
  private static int[] killedUids = new int[10];
  int[] bounds = new int[4];
  private int moveX;
  private int moveY;
  private static int[] stepTable = { 0, 6, 3, 6, 5, 6, 6, 6 };
  private int climbOffset;
  int[] params;
  int dx;
  int dy;
  private static int frameCounter;

  /**
   * Returns the held creature's alarm, or -1 when the slot is negative.
   */
  static int restoreState() {
    int result = -1;
    if (player.slotGrid[3][3] >= 0) {
      result = Creature.creatures[player.slotGrid[3][3]].alarm;
    }
    return result;
  }

  final void update() {
    this.refreshHitbox();
    switch (this.state) {
      case -1:
        if (this.timer > 0) {
          --this.timer;
          // Rises by the shrinking timer each tick. timer 4 moves 3, 2, 1, then 0 pixels (6 in
          // all) and sends event 0 on reaching zero.
          this.setPosition(this.posX, this.posY - this.timer);
          if (this.timer == 0) {
            this.handleEvent(0);
          }
        }
        break;
      case 0:
      case 3:
        // State 0 also triggers at timer 0 without touching the player; state 3 needs an overlap.
        if (this.overlapsSprite(Creature.player) || (this.timer == 0 && this.state == 0)) {
          if (this.hasFlag(-2147483640)) {
            if (this.alarm == 1) {
              GameCanvas.queueEvent(14, 79, 0, 0, 0, 0, 34, 1);
            } else {
              GameCanvas.queueEvent(14, 78, 0, 0, 0, 0, 34, 1);
            }
          }

          // frameNo doubles as this creature's index into creatures, and -1 in slotGrid[3][3]
          // means nothing is held.
          player.slotGrid[3][3] = this.frameNo;
          player.slotGrid[3][0] = 1;
          GameCanvas.requestMenu(16);
          this.handleEvent(1);
        }
        break;
      case 2:
        int groundY;
        if ((groundY = this.findNeighbour(-this.edges[1])) != -1 && this.blocked2) {
          Sprite fx = GameCanvas.sprites[12];
          int frame = fx.findFrame(10);
          GameCanvas.queueEvent(19, 12, 10, this.posX - GameCanvas.cameraX2,
              groundY - GameCanvas.cameraY2 + 8, 0, frame, 2);
          this.blocked2 = false;
        }
        // falls through
      case 4:
        // a wall ahead reverses and damps the horizontal speed
        if (this.slideX != 0) {
          if ((this.tileAhead(this.edges[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
            // Integer division truncates toward zero, so 900 becomes -300 and anything under 3
            // becomes 0.
            this.slideX /= -3;
          }
        }

        // floor below while falling or ceiling above while rising: bounce
        if ((this.moveCounter > 0 && (this.tileAhead(0, this.edges[3] + 1, true) & 0xFFFFFFC0) != 0)
            || (this.moveCounter < 0 && (this.tileAhead(0, this.edges[1] - 1, true) & 0xFFFFFFC0) != 0)) {
          if (this.state == 2 && this.moveCounter > 0) {
            attackMode = 2;

            if ((animFrame2 != 7) && (animFrame2 != 8)) {
              GameCanvas.requestMenu(12);
            }
          }
          // Bounce keeps a quarter of the vertical speed, reversed. 1000 becomes -250, already
          // inside the ±256 rest band checked below.
          this.moveCounter /= -4;
          this.slideX /= 3;
        }

        // Speeds within ±256 on both axes count as resting. Everything is zeroed so gravity does
        // not make it creep.
        if (this.slideX <= 256 && this.slideX >= -256 && this.moveCounter <= 256 && this.moveCounter >= -256) {
          this.slideX = this.moveCounter = this.accelY = 0;
          this.settleMid();
          if (this.state == 2) {
            Creature.player.slotGrid[3][3] = this.frameNo;
            this.handleEvent(3);
            this.notifyNearby(49, 2);
          }
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  /**
   * Returns false only when nothing is held. If the drop tile has no bits above the low six set,
   * the held creature is released and the slot emptied. Otherwise this creature gets event 3 and
   * keeps holding, and true is still returned.
   */
  final boolean tryInteract() {
    if (player.slotGrid[3][3] == -1) {
      return false;
    }
    this.prepareMove();
    Creature e = Creature.creatures[player.slotGrid[3][3]];
    if ((e.tileAhead(0, 0, true) & 0xFFFFFFC0) == 0) {
      e.handleEvent(2);
      int anim = 1;
      switch (e.alarm) {
        case 1:
          anim = 8;
          break;
        default:
          break;
      }
      e.changeAnimation(anim);
      player.slotGrid[3][3] = -1;
    } else {
      this.handleEvent(3);
    }

    return true;
  }

  /**
   * The holding slot must not be -1 here; the index is used unchecked, so an empty slot throws
   * ArrayIndexOutOfBoundsException.
   */
  static boolean dispatchTo(int x, int y) {
    int x2;
    Creature e = Creature.creatures[player.slotGrid[3][3]];
    if ((GameCanvas.tileAt((x2 = x), y) & 0xFFFFFFC0) == 0) {
      e.dropX = x2;
      e.dropY = y;
      e.facingLeft = player.facingLeft;
      e.handleEvent(4);

      return true;
    }
    return false;
  }

  /**
   * Same precondition as dispatchTo. The launch speed is 8 times the sine of the player's
   * tileIndex, and accelY 512 sets gravity for the fall.
   */
  final void prepareMove() {
    Creature e;
    (e = Creature.creatures[player.slotGrid[3][3]]).setPosition(e.dropX, e.dropY);
    e.slideX = 8 * this.signedByDirection(GameCanvas.sinDegrees(player.tileIndex, false));
    e.moveCounter = 8 * GameCanvas.sinDegrees(player.tileIndex, true);
    e.accelY = 512;
  }

  // keeps the creatures standing on this one on top of it
  private void moveRiders() {
    // Walks the first loadedCount entries and skips -1. A rider other than the player whose
    // frameNo is not above this one's sits 9 pixels above edges[3] while rising and 1 below while
    // falling. Every other case sits 4 above.
    for (int i = 0; i < loadedCount; ++i) {
      if (killedUids[i] == -1) {
        continue;
      }

      Creature rider = Creature.creatures[killedUids[i]];
      if (rider != Creature.player && rider.frameNo <= this.frameNo) {
        if (this.moveCounter < 0) {
          rider.setPosition(this.posX, this.posY - 9 + this.edges[3]);
          continue;
        }

        if (this.moveCounter > 0) {
          rider.setPosition(this.posX, this.posY + 1 + this.edges[3]);
          continue;
        }
      }

      rider.setPosition(this.posX, this.posY - 4 + this.edges[3]);
    }
  }

  private void broadcast(int messageId) {
    this.updateCollision();
    // A zero-size collision box sends nothing.
    if (this.collisionBox[2] == this.collisionBox[0] && this.collisionBox[3] == this.collisionBox[1]) {
      return;
    }
    for (int i = 0; i < spriteCount; i++) {
      Creature monster = Creature.sprites[i];
      // Skips the creature whose frameNo is stored in commandArgs[0].
      if (monster != this && this.overlapsCollision(monster) && this.commandArgs[0] != monster.frameNo) {
        monster.notifyFrom(this, 29, messageId);
      }
    }
    if (this.overlapsCollision(Creature.player)) {
      Creature.player.notifyFrom(this, 29, messageId);
    }
  }

  private void wander() {
    if (this.state == 1) {
      return;
    }
    this.attackMode = 0;
    this.targetX = (this.targetY = -1);

    boolean flag = false;
    this.moveX += this.moveY;
    // moveX swings back and forth by moveY each tick and turns once its size passes params[0] <<
    // 4. For example, params[0] = 40 turns it past 640, which is about 40 once shifted down. It
    // can overshoot by one step before turning.
    if (Math.abs(this.moveX) > Math.abs(this.params[0] << 4)) {
      this.moveY = -this.moveY;
    }
    int speedIndex;
    // The value moveX >> 4 is the angle given to sinDegrees. Its bands 35 and up, 25-34, 15-24 and
    // below 15 pick animations 1-4 and speedIndex 3-0.
    if (Math.abs(this.moveX >> 4) >= 35) {
      this.changeAnimation(1);
      speedIndex = 3;
    } else if (Math.abs(this.moveX >> 4) >= 25 && Math.abs(this.moveX >> 4) < 35) {
      this.changeAnimation(2);
      speedIndex = 2;
    } else if (Math.abs(this.moveX >> 4) >= 15 && Math.abs(this.moveX >> 4) < 25) {
      this.changeAnimation(3);
      speedIndex = 1;
    } else {
      this.changeAnimation(4);
      speedIndex = 0;
    }

    // The >> shift rounds toward negative infinity, so any negative moveX (even -1 >> 4 = -1)
    // faces left.
    this.facingLeft = (this.moveX >> 4 < 0);

    int nextX = (704 * GameCanvas.sinDegrees(this.moveX >> 4, true) >> 8) + this.posX;
    int nextY = (704 * GameCanvas.sinDegrees(this.moveX >> 4, false) >> 8) + this.posY;

    // stepTable holds an (x, y) pair per speedIndex at 2i and 2i+1. Only x is mirrored, so
    // speedIndex 1 starts at (±3, +6).
    int bx = this.posX + (this.facingLeft ? -Creature.stepTable[speedIndex << 1] : Creature.stepTable[speedIndex << 1]);
    int by = this.posY + Creature.stepTable[(speedIndex << 1) + 1];
    // Coordinates go in with 8 fractional bits. The results come back through endX, endY and
    // hitSpriteIndex, so they are read only after this call.
    this.sweepTo(bx << 8,
        by << 8,
        nextX << 8,
        nextY << 8);

    if (hitSpriteIndex == player.frameNo && player.cooldown2 != 1) {
      flag = true;
    }

    // The (short) cast keeps only the low 16 bits of the end point.
    this.targetX = (short) (endX >> 8);
    this.targetY = (short) (endY >> 8);

    // The non-short-circuit | still calls findTarget when flag is already true.
    boolean hit = flag | (this.findTarget(10, bx, by) != -1);
    boolean trigger = hit & (GameCanvas.gameState2 != 1);
    GameCanvas.queueEvent(2, 16711680, bx, by, this.targetX, this.targetY, 1, 0);
    if (trigger) {
      GameCanvas.forceMeterFull();
    }
  }

  private void enterAlert() {
    this.handleEvent(1);
    this.acted = true;
  }

  private void resetState() {
    this.state = 0;
    this.acted = false;
  }

  private boolean checkNeighbours() {
    Creature monster;
    boolean alert = false;
    for (int i = 0; i < spriteCount; ++i) {
      boolean flag = (monster = Creature.sprites[i]).type == 7
          || monster.type == 10
          || monster.type == 67
          || monster.type == 8
          || monster.type == 9;
      if (flag && monster.isOnScreen(GameCanvas.cameraX2, GameCanvas.cameraY2)) {
        if (this.overlapsSprite(monster)) {
          alert = true;
        }
      }
    }
    if (this.overlapsSprite(Creature.player)) {
      alert = true;
    }
    return alert;
  }

  private void updatePatrol() {
    switch (this.state) {
      case 1:
        if (this.arrived) {
          this.setFlag(-2147483644);
          this.handleEvent(2);
        }
        if (Creature.player.counter <= 0) {
          this.handleEvent(6);
        }
        break;
      case 2:
        if (Creature.player.animFrame2 == 231) {
          this.handleEvent(3);
        } else if ((Creature.player.animFrame2 == 230)
            && (GameCanvas.isKeyDown(3) && !this.facingLeft || GameCanvas.isKeyDown(4) && this.facingLeft)) {
          this.facingLeft = !this.facingLeft;
        }
        if (Creature.player.counter <= 0) {
          this.handleEvent(6);
        }
        break;
      case 3:
        if (this.arrived) {
          this.handleEvent(4);
        }
        break;
      case 4: {
        // The first side probe that hits stops the slide and sends event 5. Breaking out skips the
        // ceiling probe but not the floor probe below, so one tick can send both 5 and 6.
        block0: {
          if (this.slideX != 0) {
            if ((this.tileAhead(this.edges[2] + 1, 0, true) & 0xFFFFFFC0) != 0) {
              this.slideX = 0;
              this.handleEvent(5);
              break block0;
            }
            if ((this.tileAhead(this.edges[2] + 1, this.edges[1], true) & 0xFFFFFFC0) != 0) {
              this.slideX = 0;
              this.handleEvent(5);
              break block0;
            }
            if ((this.tileAhead(this.edges[2] + 1, this.edges[3], true) & 0xFFFFFFC0) != 0) {
              this.slideX = 0;
              this.handleEvent(5);
              break block0;
            }
          }

          if (this.moveCounter <= 0) {
            if ((this.tileAhead(this.edges[2], this.edges[1] - 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(0, this.edges[1] - 1, true) & 0xFFFFFFC0) == 0) {
                if ((this.tileAhead(this.edges[0], this.edges[1] - 1, true) & 0xFFFFFFC0) != 0) {
                  this.slideX = 0;
                  this.handleEvent(5);
                }
              } else {
                this.slideX = 0;
                this.handleEvent(5);
              }
            } else {
              this.slideX = 0;
              this.handleEvent(5);
            }
          }
        }

        if (this.moveCounter >= 0) {
          if ((this.tileAhead(this.edges[2], this.edges[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(0, this.edges[3] + 1, true) & 0xFFFFFFC0) == 0) {
              if ((this.tileAhead(this.edges[0], this.edges[3] + 1, true) & 0xFFFFFFC0) != 0) {
                this.moveCounter = this.accelY = 0;
                this.handleEvent(6);
              }
            } else {
              this.moveCounter = this.accelY = 0;
              this.handleEvent(6);
            }
          } else {
            this.moveCounter = this.accelY = 0;
            this.handleEvent(6);
          }
        }

        int checksCollision;

        // Entries in targets found this way must be Creature2, or the cast throws
        // ClassCastException.
        if ((checksCollision = this.findTarget(12, 0, 0)) != -1) {
          Creature2 ob2 = ((Creature2) Creature.targets[checksCollision]);
          ob2.notifyFrom(this, 35, 100);

          this.handleEvent(5);
        }
        break;
      }
      case 5:
        if ((this.tileAhead(0, this.edges[3] + 1, true) & 0xFFFFFFC0) == 0) {
          if ((this.tileAhead(this.edges[2], this.edges[3] + 1, true) & 0xFFFFFFC0) == 0) {
            if ((this.tileAhead(this.edges[0], this.edges[3] + 1, true) & 0xFFFFFFC0) == 0) {
              break;
            }
          }
        }
        this.moveCounter = this.accelY = 0;
        this.handleEvent(6);
        break;
      case 6:
        this.clearFlag(-2147483644);
        // gravity only while nothing is below
        if ((this.tileAhead(this.edges[2], this.edges[3] + 1, true) & 0xFFFFFFC0) != 0) {
          if ((this.tileAhead(0, this.edges[3] + 1, true) & 0xFFFFFFC0) != 0) {
            if ((this.tileAhead(this.edges[0], this.edges[3] + 1, true) & 0xFFFFFFC0) != 0) {
              this.accelY = 0;
              break;
            }
          }
        }
        this.accelY = 3000;
        break;
      default:
        break;
    }

    // timer counts ticks after the state handling, so a state sees the value from before this
    // tick.
    ++this.timer;
    this.moveAndCollide();
  }

  private void updateAi() {
    this.updateSightFlag();
    ++this.timer;
    switch (this.state) {
      case 0:
        if (this.overlapsSprite(Creature.player)) {
          int mid = (this.edges[1] + this.edges[3]) / 2;
          if ((this.tileAhead(0, mid, true) & 0xFFFFFFC0) == 0) {
            this.handleEvent(3);
          }
        }

        if (this.commandArgs[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.handleEvent(3);
          } else {
            this.handleEvent(1);
          }

        } else {

          for (int j = 0; j < spriteCount; j++) {
            Creature monster = Creature.sprites[j];
            // The loop has no break, so a later match overwrites commandArgs[1] and can raise
            // event 4 again in the same tick.
            if (monster != this && monster.type == 55 && monster.alarm == 1 && monster.state == 3) {
              if (0 == this.traceLine(this.posX,
                  this.posY + (this.edges[1] + this.edges[3]) / 2,
                  monster.posX,
                  monster.posY, 100)) {
                this.commandArgs[1] = monster.frameNo;
                this.targetX = monster.posX;
                this.targetY = monster.posY;

                this.handleEvent(4);
              }
            }
          }

          // Reached only while the player is not in sight.
          this.clearFlag(-2147483644);
        }

        break;
      case 1:
        if (this.commandArgs[0] != 0) {
          if (this.overlapsSprite(Creature.player)) {
            this.handleEvent(3);
          } else {
            this.faceToward(Creature.player);
            // timer was raised at the top of updateAi. Stepping it back while the player is far
            // keeps it at 14, so closeness is retested every tick.
            if (this.timer > 13) {
              if (this.isClose(Creature.player)) {
                this.handleEvent(2);
              } else {
                --this.timer;
              }
            }
          }
        } else {
          this.handleEvent(0);
        }
        break;
      case 2:
        int ha;
        int hb;
        int hx;
        int hy;
        if (this.commandArgs[0] != 0 && this.overlapsSprite(Creature.player)) {
          this.handleEvent(3);
        } else if (this.commandArgs[0] != 0 && !this.isClose(Creature.player)
            && ((ha = Creature.player.posY - this.posY) > 0 ? ha : -ha) >= ((hb = Creature.player.posX - this.posX) > 0
                ? hb
                : -hb)) {
          this.handleEvent(1);
        } else {
          // Probes 8 pixels past edges[2], at mid-height and 16 above the bottom; a solid tile at
          // either one ends the chase.
          hx = this.edges[2] + 8;
          hy = (this.edges[1] + this.edges[3]) / 2;
          if ((this.tileAhead(hx, hy, true) & 0xFFFFFFC0) != 0) {
            this.handleEvent(0);
          } else {
            hx = this.edges[2] + 8;
            hy = this.edges[3] - 16;
            if ((this.tileAhead(hx, hy, true) & 0xFFFFFFC0) != 0) {
              this.handleEvent(0);
            }
          }
        }
        break;
      case 4:
        if (this.commandArgs[0] != 0 && this.isClose(Creature.player)) {
          this.handleEvent(1);
        }
        // commandArgs[1] must be a valid index in state 4; state 5 resets it to -1 only on the way
        // back to state 0.
        Creature move = Creature.creatures[this.commandArgs[1]];
        if (this.overlapsSprite(move)) {
          if (move.alarm == 1) {
            this.handleEvent(5);
          } else {
            this.handleEvent(0);
          }
        }
        break;
      case 5:
        if (this.arrived) {
          if (this.commandArgs[1] != -1) {
            Creature.creatures[this.commandArgs[1]].handleEvent(1);
          }
          this.commandArgs[1] = -1;
          this.handleEvent(0);
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }

  void updateSightFlag() {
    if (canAttackTarget(Creature.player)) {
      this.commandArgs[0] = 1;
    } else {
      this.commandArgs[0] = 0;
    }
  }

  private boolean isClose(Creature other) {
    // Only the vertical gap counts, inclusive at 16; horizontal distance is ignored.
    return (other.posY - this.posY > 0 ? other.posY - this.posY : -(other.posY - this.posY)) <= 16;
  }

  final boolean canSee(Player target) {
    if (GameCanvas.bonusMode || GameCanvas.ratio(target.posX - this.posX, target.posY - this.posY) < 10
        || (target.posY - this.posY > 0 ? target.posY - this.posY : -(target.posY - this.posY)) < 10
        || (target.posY + target.edges[1] - this.posY > 0 ? target.posY + target.edges[1] - this.posY
            : -(target.posY + target.edges[1] - this.posY)) < 10) {
      return false;
    }
    int angle;

    // straight below or straight above
    if ((angle = Math.abs(GameCanvas.atan2Degrees(target.posX - this.posX,
        target.posY + target.edges[3] - (this.posY + this.edges[1])) - 90)) < 15) {
      return true;
    } else {
      if ((angle = Math.abs(GameCanvas.atan2Degrees(target.posX - this.posX,
          target.posY + target.edges[1] - (this.posY + this.edges[3])) - 270)) < 15) {
        return true;
      }
      return false;
    }
  }

  /**
   * Both the head-to-head and the head-to-feet distance must be within range, and near false
   * always fails.
   */
  final boolean canReach(boolean near, int range, Player target) {
    return near && GameCanvas.ratio(this.posX - target.posX,
        this.posY + this.edges[1] - (target.posY + target.edges[1])) <= range
        && GameCanvas.ratio(this.posX - target.posX,
            this.posY + this.edges[1] - (target.posY + target.edges[3])) <= range;
  }

  final boolean checkLine(boolean clear, Player target) {
    int footY = target.posY + target.edges[3];
    int headY = target.posY + target.edges[1] + 16;
    // With that frame and the meter active, the head probe is raised 64 more.
    if (target.animFrame2 == -29 && GameCanvas.hasMeter()) {
      headY -= 64;
    }

    boolean result;
    // The line runs from this creature's top to the target's feet or head. The line event is
    // queued only when flag bit 4 is set, which traces each line a second time.
    if ((result = clear && (traceLine(this.posX, this.posY + this.edges[1], target.posX, footY, 100) == 0
        || traceLine(this.posX, this.posY + this.edges[1], target.posX, headY, 100) == 0)) && GameCanvas.testFlagBit(4)) {
      if (traceLine(this.posX, this.posY + this.edges[1], target.posX, footY, 100) == 0) {
        GameCanvas.queueEvent(2, 16711680, this.posX, this.posY + this.edges[1], target.posX, footY, 1, 1);
      } else if (traceLine(this.posX, this.posY + this.edges[1], target.posX, headY, 100) == 0) {
        GameCanvas.queueEvent(2, 16711680, this.posX, this.posY + this.edges[1], target.posX, headY, 1, 1);
      }
    }

    return result;
  }

  boolean canAttackTarget(Player target) {
    Creature self = this;
    int range = 0;
    // Only type 10 gets a range; every other type uses 0.
    switch (self.type) {
      case 10:
        range = 992;
        break;
      default:
        break;
    }
    boolean reachable = canReach(self.isNear(target), range, target);
    // An active overlay always blocks the attack, whatever canReach found.
    if (GameCanvas.isOverlayActive()) {
      reachable = false;
    }
    return checkLine(reachable, target);
  }

  private void updatePickup() {
    switch (this.state) {
      case -1:
        if (this.timer > 0) {
          --this.timer;
          this.setPosition(this.posX, this.posY - this.timer);
          if (this.timer == 0) {
            this.handleEvent(0);
          }
        }
        break;
      case 0:
        // Waits until the player overlaps or timer reaches 0.
        if (!this.overlapsSprite(Creature.player) && this.timer != 0) {
          break;
        }
        GameCanvas.queueEvent(14, 84, 0, 0, 0, 0, 34, 1);
        GameCanvas.requestMenu(16);
        // the first pickup shows a hint before it is applied
        if (GameCanvas.pickupHintShown == 0) {
          GameCanvas.pickupHintShown = 1;
          GameCanvas.hintTimer = 3;
          this.changeAnimation(1);
          this.handleEvent(2);
        } else {
          this.handleEvent(1);
          this.applyPickup();
          this.acted = true;
        }
        // Counted on both the hint path and the direct path.
        GameCanvas.pickupCount++;
        break;
      case 2:
        if (GameCanvas.hintTimer == 0) {
          this.handleEvent(1);
          this.applyPickup();
          this.acted = true;
        }
        break;
      default:
        break;
    }

    this.moveAndCollide();
  }
}
