package game;

/**
 * Cámara de la carrera: sigue al coche desde varias posiciones, hace barridos
 * a su alrededor, acompaña la cuenta atrás de la salida y reproduce una
 * secuencia animada fija en varios tramos temporizados.
 */
public final class IntroCamera extends CameraBase {
  // Valores de phase usados en update()
  private static final int PHASE_BEHIND    = 0;
  private static final int PHASE_STATIC    = 1;
  private static final int PHASE_PAN       = 2;
  private static final int PHASE_ABOVE     = 3;
  private static final int PHASE_SIDE      = 4;
  private static final int PHASE_COUNTDOWN = 5;

  private Transform3D savedView = new Transform3D();   // copia de la matriz guardada entre tramos
  /**
   * Starts at 4600, the length of the first runSequence stage; only runSequence and swayView count
   * it down.
   */
  public int timeLeft = 4600;                          // milisegundos restantes del tramo actual
  public int phase;
  public Car car;
  public int done;                       // 1 = las vistas de seguimiento no se actualizan
  public int tileIndex;                  // índice de recorrido en el que está la cámara
  public int rotation;
  public int sway;                       // ángulo acumulado del giro lento
  public int anchorX;
  public int anchorY;
  public int anchorZ;
  public int timer;                      // milisegundos restantes de la cuenta atrás
  private int startTile;
  public int subPhase;

  public IntroCamera(ModelActor owner, int x, int y, int z, int scale) {
    super(x, y, z, scale);
  }

  public final void update(long elapsed) {
    switch(this.phase) {
      case PHASE_BEHIND: // detrás y por encima del coche
        this.setupStartView();
        break;
      case PHASE_STATIC: // cámara fija mirando al coche
        this.applyStaticView();
        break;
      case PHASE_PAN: // barrido alrededor del coche
        this.panRotation(elapsed);
        break;
      case PHASE_ABOVE:
        this.viewFromAbove();
        break;
      case PHASE_SIDE:
        this.viewFromSide();
        break;
      case PHASE_COUNTDOWN: // cuenta atrás con sonido por segundo
        this.countdownZoom(elapsed);
        break;
      case 6: // secuencia animada por tramos
        this.runSequence(elapsed);
        break;
      case 7:
        this.swayView(elapsed);
        break;
      case 8: // vista cercana sobre el coche
        this.setupCloseView();
        break;
      case 9: // vista algo más alejada sobre el coche
        this.setupWideView();
    }

    // Índice del recorrido en el que se encuentra ahora la cámara
    int tile = RaceScene.track.toTileIndex(this.matrix.getElement(3), this.matrix.getElement(11));
    // Elements 3 and 11 are the matrix's X and Z translation, so this follows wherever the active
    // phase put the camera, not the car.
    tile = RaceScene.track.findPathIndex(tile);
    this.tileIndex = tile;
  }

  // ── Fase 0: cámara por encima y por detrás del coche ────────────────────────
  private void setupStartView() {
    // Phases 0, 8 and 9 keep their last matrix while done is 1; captureAnchor then reads that same
    // unchanged position.
    if(this.done == 1) {
      return;
    }

    int slope = RaceScene.atan2Angle(this.car.height - this.car.groundHeight, 1500L);
    slope = RaceScene.radiansToAngle(slope);
    slope *= 2;
    // Only upward slopes tilt the camera; a car below its ground height leaves the base pitch of
    // 70.
    if(slope < 0) {
      slope = 0;
    }

    // 368640 maps onto 4096, so a targetAngle of 92160 gives a yaw of 1024.
    int yaw = this.car.targetAngle * 4096 / 368640;
    this.matrix.reset();
    this.matrix.translate(this.car.posX, this.car.height, this.car.posY);
    this.matrix.rotate(0, 4096, 0, yaw);
    // Worked: a slope of 90 gives 90*4096>>10 = 360, then /360 = 1, so the pitch is 71.
    this.matrix.rotate(4096, 0, 0, 70 + (slope * 4096 >> 10) / 360);
    // A steerAngle of 0.5 gives a roll of -450; the float is truncated toward zero.
    this.matrix.rotate(0, 0, 4096, -((int)(this.car.steerAngle * 900.0F)));
    // At speed 600 the camera sits 1800 behind.
    this.matrix.translate(0, 1000, -1700 - this.car.speed / 6); // 1000 arriba, al menos 1700 atrás
  }

  // ── Fase 8: cámara cercana sobre el coche en movimiento ─────────────────────
  private void setupCloseView() {
    if(this.done == 1) {
      return;
    }

    this.matrix.copyFrom(this.car.transform);     // copia la matriz completa del coche
    this.matrix.translate(0, 700, 0);               // 700 arriba en el eje del coche
    this.matrix.rotate(0, 0, 4096, -((int)(this.car.steerAngle * 900.0F)));
  }

  // ── Fase 9: cámara algo más lejos, también sobre el coche ───────────────────
  private void setupWideView() {
    if(this.done == 1) {
      return;
    }

    this.matrix.copyFrom(this.car.transform);     // mismo patrón que la fase 8, desplazada
    this.matrix.translate(0, 650, 150);
    this.matrix.rotate(0, 0, 4096, -((int)(this.car.steerAngle * 900.0F)));
  }

  // ── Sitúa la cámara sobre el tile siguiente al del coche ────────────────────
  public final void placeOnNextTile() {
    int node = RaceScene.track.toTileIndex(this.car.posX, this.car.posY);
    node = RaceScene.track.findPathIndex(node);
    this.startTile = node + 1;
    // mod wraps the last path node back to index 0.
    this.startTile = RaceScene.mod(this.startTile, RaceScene.track.pathNodes.length);

    node = RaceScene.track.pathNodes[this.startTile];
    // With width 10, node 23 is column 3, row 2, giving X 99300 and Z 66200; the camera then sits
    // 3000 above the sampled surface.
    int tileX = (node % RaceScene.track.width) * 33100;  // 33100 unidades por tile
    int tileZ = (node / RaceScene.track.width) * 33100;

    this.matrix.reset();
    this.matrix.translate(tileX, RaceScene.track.sampleSurface(tileX, tileZ) + 3000, tileZ);
  }

  // ── Fase 1: cámara fija en su último punto mirando al coche ─────────────────
  private void applyStaticView() {
    this.matrix.lookAt(this.matrix.getElement(3), this.matrix.getElement(7), this.matrix.getElement(11),
                       this.car.posX, this.car.height, this.car.posY, 0, 4096, 0);
  }

  // Comprueba si el coche ha llegado al tile siguiente al de la cámara (con vuelta a cero)
  public final boolean carPassedCamera() {
    int current = RaceScene.track.toTileIndex(this.car.posX, this.car.posY);
    current = RaceScene.track.findPathIndex(current);
    // True only once the car reaches the node after startTile, two path steps past the car's node
    // when placeOnNextTile ran.
    int next = RaceScene.mod(this.startTile + 1, RaceScene.track.pathNodes.length);
    return current == next;
  }

  // ── Fase 2: barrido panorámico ──────────────────────────────────────────────
  private void panRotation(long elapsed) {
    // Integer division drops the remainder each frame: 33 ms adds 16.
    this.rotation = (int)(this.rotation + elapsed / 2L);
    this.matrix.reset();
    this.matrix.translate(this.car.posX, this.car.height, this.car.posY);
    this.matrix.rotate(0, 4096, 0, this.rotation);
    this.matrix.rotate(4096, 0, 0, 200);
    this.matrix.translate(0, 200, -2500);
  }

  // ── Fase 3: cámara lateral por encima del coche ─────────────────────────────
  private void viewFromAbove() {
    this.matrix.reset();
    this.matrix.translate(this.car.posX, this.car.height, this.car.posY);
    int yaw = this.car.headingFixed * 4096 / 368640;
    this.matrix.rotate(0, 4096, 0, yaw);
    this.matrix.translate(-500, 700, -200);
    this.matrix.rotate(0, 0, 4096, 300);
  }

  private void viewFromSide() {
    this.matrix.reset();
    this.matrix.translate(this.car.posX, this.car.height, this.car.posY);
    this.matrix.rotate(4096, 0, 0, 1024);
    this.matrix.rotate(0, 0, 4096, 2048);
    this.matrix.translate(0, 0, -20000);
  }

  // ── Prepara la cuenta atrás: guarda la posición inicial de la cámara ────────
  public final void captureAnchor() {
    // Anchors the countdown on the start view; elements 3, 7 and 11 are its X, Y and Z
    // translation.
    this.setupStartView();
    this.anchorX = this.matrix.getElement(3);
    this.anchorY = this.matrix.getElement(7);
    this.anchorZ = this.matrix.getElement(11);
    this.timer = 4000;                              // 4000 ms de cuenta atrás
  }

  // ── Fase 5: cuenta atrás con la cámara acercándose al coche ─────────────────
  private void countdownZoom(long elapsed) {
    // Fires only on frames where timer is an exact multiple of 1000, such as the 4000 set by
    // captureAnchor; second is then 0 to 4 and indexes sounds.
    if(this.timer % 1000 == 0) {
      int second = this.timer / 1000;               // sonido del segundo restante
      RaceScene.playEffect(GameMIDlet.sounds[second]);
    }

    this.timer = (int)(this.timer - elapsed);
    // Clamped so that progress never exceeds 1024.
    if(this.timer < 0) {
      this.timer = 0;
    }

    // Example: a timer of 3000 gives 256, and 1000 gives 768.
    int progress = 1024 - this.timer * 1024 / 4000; // 0→1024 mientras el timer baja de 4000

    int eyeX = this.anchorX;
    int eyeY = this.anchorY + RaceScene.lerp(10000, 0, progress); // baja de +10000 a la altura guardada
    int eyeZ = this.anchorZ;
    this.matrix.reset();
    this.matrix.lookAt(eyeX, eyeY, eyeZ, this.car.posX, this.car.height + 700, this.car.posY, 0, 4096, 0);
    // The roll shrinks from 3072 at the start to 0 when the timer reaches 0.
    this.matrix.rotate(0, 0, 4096, (1024 - progress) * 3);
  }

  // Secuencia animada en tramos temporizados: descenso (4600 ms), giro (7000 ms),
  // pausa (9000 ms) y ascenso (2000 ms); al terminar queda en el tramo 4.
  private void runSequence(long elapsed) {
    this.timeLeft = (int)(this.timeLeft - elapsed);

    switch(this.subPhase) {
      case 0: // la cámara baja mirando hacia la meta
        // descent is computed before the end check, so the final frame may run slightly past 1024.
        int descent = 1024 - this.timeLeft * 1024 / 4600;
        this.matrix.reset();
        this.matrix.lookAt(500, 6000 - RaceScene.lerp(0, 5400, descent), 31900,
                           500, 600, 29900 - RaceScene.lerp(5000, 0, descent),
                           0, 4096, 0);
        if(this.timeLeft < 0) {
          this.subPhase = 1;
          // The overshoot below zero is taken off the next stage: -120 leaves 6880 ms of the 7000
          // ms turn.
          this.timeLeft = 7000 - RaceScene.absInt(this.timeLeft);
          // savedView must be stored here, because stage 1 rebuilds the matrix from it every
          // frame.
          this.savedView.copyFrom(this.matrix);     // guarda la vista final para el giro
          return;
        }
        break;
      case 1: // giro alrededor de un punto 2000 unidades por delante
        int turn = 1024 - this.timeLeft * 1024 / 7000;
        this.matrix.reset();
        this.matrix.copyFrom(this.savedView);
        // Translating forward, rotating, then translating back pivots the view about a point 2000
        // ahead instead of about the camera itself.
        this.matrix.translate(0, 0, 2000);
        this.matrix.rotate(0, 4096, 0, RaceScene.lerp(50, 2048, turn));
        this.matrix.translate(0, 0, -2000);
        if(this.timeLeft < 0) {
          this.subPhase = 2;
          this.timeLeft = 9000 - RaceScene.absInt(this.timeLeft);
          this.savedView.copyFrom(this.matrix);     // guarda la vista girada para el ascenso
          return;
        }
        break;
      case 2: // pausa sobre la vista girada
        if(this.timeLeft < 0) {
          this.subPhase = 3;
          this.timeLeft = 2000 - RaceScene.absInt(this.timeLeft);
          return;
        }
        break;
      case 3: // ascenso desde la vista guardada
        int rise = 1024 - this.timeLeft * 1024 / 2000;
        this.matrix.reset();
        this.matrix.copyFrom(this.savedView);
        this.matrix.translate(0, RaceScene.lerp(0, 3500, rise), 0);
        // Stage 4 has no case, so the matrix keeps the last ascent frame while timeLeft keeps
        // falling.
        if(this.timeLeft < 0) {
          this.subPhase = 4;
        }
        break;
    }
  }


  private void swayView(long elapsed) {
    this.timeLeft = (int)(this.timeLeft - elapsed);
    // Same truncation as panRotation: 1 unit per 3 ms, with the remainder dropped.
    this.sway = (int)(this.sway + elapsed / 3L);
    this.matrix.reset();
    this.matrix.translate(997, 500, 30004);
    this.matrix.rotate(0, 4096, 0, this.sway);
    this.matrix.rotate(4096, 0, 0, 100);
    this.matrix.translate(0, 0, -1900);
  }
}
