/*
 * Renders a timed 3D demo in Processing, synced to a Minim music track: terrain hills with grass
 * or trees, six ivy plants that grow frame by frame, a procedurally stacked voxel castle, a star
 * field, an end fade and scrolling credits. setup seeds the random and noise generators, builds
 * every object and starts the audio. Each draw call first advances the Tweaker timeline, then
 * reads animated values from it for the camera, sky color, lighting, autumn state, fade and
 * credits. Ivy segments steer by asking the voxel castle for the nearest solid voxel, and several
 * camera modes chase the live tip positions that the ivies publish. Animation time comes from the
 * Tweaker's elapsed step seconds, and a listener keeps the audio in step when the timeline
 * restarts, pauses or plays.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.HashMap;

import org.demotweaker.StepListener;
import org.demotweaker.Tweaker;
import org.demotweaker.Variable;
import org.zalvavo.interpolation.interpolators.PowInterpolator;
import org.zalvavo.random.XoroShiro;
import org.zalvavo.time.Time;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * The inner classes are non-static, so they call the sketch's drawing, random, noise and color
 * methods directly and share the sketch-level scratch vectors declared further down.
 */
public class castleIvy extends  PApplet {

  /**
   * Holds the timeline that every animated value is read from; it must exist before any Ivy is
   * built, because Ivy and PlantSegment constructors call secondsFromStart, which reads the
   * tweaker's time.
   */
  Tweaker tweaker;

  /**
   * The castle hill is the only terrain built with showGrass true; the two background hills draw
   * trees instead.
   */
  Terrain castleHill;
  Terrain bgHill1;
  Terrain bgHill2;
  /**
   * The ivies are built before the castle, which works because only segments created later, during
   * draw, query the castle for wall distance.
   */
  Ivy ivy1;
  Ivy ivy2;
  Ivy ivy3;
  Ivy ivy4;
  Ivy ivy5;
  Ivy ivy6;
  VoxelCastle castle;
  
  /**
   * Reads its mode and parameters from the tweaker on each frame and places the Processing camera.
   */
  ActionCam camera;
  
  // Put music file name in data directory, and place it here:
  String MUSIC_FILE = "Majestic Hills.mp3";
  /**
   * draw exits once the tweaker step's elapsed seconds pass this value; it is also passed to the
   * Tweaker as the timeline length.
   */
  float DEMO_LENGTH_SECONDS = 199;
  // Beats per minute for music, for interpolating step lengths.
  float BEATS_PER_MINUTE = 68;
  
  Minim minim;
  AudioPlayer audioPlayer;
  
  public void setup() {

    // Make generation completely repeatable.
    randomSeed(42);
    noiseSeed(5);
    background(0);

    // The settings file is read from the sketch's data folder; the third argument converts BPM to
    // beats per second, 68 / 60 ≈ 1.133.
    tweaker = new Tweaker(dataPath("tweakerSettings.json"), DEMO_LENGTH_SECONDS, BEATS_PER_MINUTE / 60.0f);
    
    // A simple example of customizing how a specific variable interpolates over time.
    Variable cameraMode = tweaker.variable("cameraMode", 1);
    // 10 is basically the same as snap interpolation.
    cameraMode.setInterpolator(new PowInterpolator(10));
    
    // Music.
    minim = new Minim(this);
    audioPlayer = minim.loadFile(MUSIC_FILE);
    
    // Init camera.
    camera = new ActionCam(tweaker);
    
    
    // Must come before the Terrain, Ivy and VoxelCastle constructors run, because their field
    // initializers and palettes call color() and so are read as HSB on a 0–100 scale.
    colorMode(HSB , 100, 100, 100, 100);
    noCursor();
    
    // Arguments are cell size, kumpareDepth, kumparePIsiirto, kumpareKorkeus, surfaceRandomization
    // and showGrass; every terrain is a 30 × 30 height grid, so the castle hill spans 29 cells × 7
    // = 203 units.
    castleHill = new Terrain(7, 0.005f,  0.5f, -30, 2 , true);
    bgHill1    = new Terrain(13, 0.0026f, 0.000015f, -135, 5 , false);
    bgHill2    = new Terrain(25, 0.0008f, 0.0005f, -150, 9 , false);
    
    // Processing's y axis points down, so (0,-1,0) is up; ivy2 passes 400 as maxBranchLength, and
    // the other five keep the default of 740.
    ivy1    = new Ivy(new PVector(0,3,0) , new PVector(0,-1,0));
    ivy2    = new Ivy(new PVector(30,14,-32) , new PVector(0,-1,0) , 400);
    ivy3    = new Ivy(new PVector(-35,14,0) , new PVector(0,-1,0));
    ivy4    = new Ivy(new PVector(-10,14,-33) , new PVector(0,-1,0));
    ivy5    = new Ivy(new PVector(10,14,35) , new PVector(0,-1,0));
    ivy6    = new Ivy(new PVector(35,16,32) , new PVector(0,-1,0));
    
    // Voxel size 0.9 with offsets added to the grid's start corner: the Voxels constructor places
    // x and z at −100 × 0.9 / 2 = −45, so the corner ends at (−55, −15, −45).
    castle = new VoxelCastle(0.9f, -10,-15,0, 653);
    
    // Runs after randomSeed(42), so the star positions come out the same on every run.
    setupStars();
    // Font size is derived from width, so this must run after the window size is known, which
    // setup guarantees.
    initCredits();
    
    noStroke();
    fill(80);
    
    
    audioPlayer.play();
    
    // Keeps the music in step with the tweaker transport: a restart rewinds and plays, pausing the
    // timeline pauses the audio, and resuming plays it again.
    tweaker.addListener(new StepListener() {
      public void onUpdate(Time time) {
      }
      public void onRestarted(Time time) {
        audioPlayer.rewind(); 
        audioPlayer.play();
      }
      public void onPaused(Time time) {
        audioPlayer.pause();
      }
      public void onPlaying(Time time) {
        audioPlayer.play();
      }
    });      
  }
  
  public void draw() {
    // Enable depth test for the 3D scene.
    hint(ENABLE_DEPTH_TEST);
    
    pushMatrix();
    translate(width/2f, height/2f);
    scale(height / 100f);

    // Update camera animation based on time and tweaker settings.
    tweaker.update();
    // Chase modes read ivy tip positions set during the previous frame's ivy updates, because the
    // ivies update further down in this method.
    camera.update();
    
    // The modulo wraps a hue tweaked past the 0–100 HSB range, for example 130 → 30; Java's %
    // keeps the sign, so a negative hue stays negative.
    float hue = tweaker.value("hue", 0) % 100;
    float sat = tweaker.value("sat", 0);
    float lum = tweaker.value("lum", 0);
    
    background(hue, sat, lum);
    // Stars are drawn right after the background clear and with the depth test on, so the scene
    // geometry hides them.
    drawSky();
        
    // Lighting
    float sun = tweaker.value("sun", 0);
    // A fixed, dim key light; the second light below is the one that moves with the tweaked sun
    // value.
    directionalLight(80,30,30, 0.2f,0.2f,0.1f);
    // The direction turns in the x–y plane with sun: sun 0 gives (0, 1, 0.2), light travelling
    // down since +y is down, and sun 0.25 gives (1, 0, 0.2), light from the side.
    directionalLight(13,20,100, 
            sin(sun * PI * 2), cos( sun * PI * 2) 
            ,0.2f );
    ambientLight(70, 20,40);
    
    pushMatrix();
    castleHill.draw();
    popMatrix();

    pushMatrix();
    // Drops both background hills a further 90 units; Terrain.draw adds its own offset of 58 on
    // top of this.
    translate(0,90,0);
    bgHill1.draw();  
    bgHill2.draw();
    popMatrix();
    
    pushMatrix();
    // drawIvy both grows and draws, so growth steps once per frame drawn and the update order of
    // the ivies is fixed here.
    ivy1.drawIvy();
    ivy2.drawIvy();    
    ivy3.drawIvy();    
    ivy4.drawIvy();    
    ivy5.drawIvy(); 
    ivy6.drawIvy();    
    popMatrix();
    
    castle.draw();
    
    
    // Exits once the tweaker step's elapsed time passes the demo length.
    if(tweaker.getTime().getCurrentStepElapsedSeconds() > DEMO_LENGTH_SECONDS)
      exit();
      
    // The depth test is switched off after the 3D pass so the fade rectangle and the credits
    // always land on top.
    popMatrix();
    // Disable depth test so the overlays draw on top.
    hint(DISABLE_DEPTH_TEST);    

    // Fade to black at end.
    float fade = tweaker.value("fade", 1.0f);
    // fade 1 means no overlay; for example fade 0.25 draws black at alpha (1 − 0.25) × 100 = 75
    // over the whole window.
    if(fade < 0.999f) {
      fill(0,0,0,(1-fade) * 100);
      rect(0,0,width,height);
    }
    
    drawCredits();
  }
  
  /**
   * Each wheel notch changes the mouse-orbit radius by 10, with positive counts moving the camera
   * away; only mode 0 uses that radius.
   */
  public void mouseWheel(MouseEvent event) {
    float e = event.getCount();
    camera.changeDistance(e * 10.0f);
  }
  
  /**
   * Camera that, on every update, sets position and focus according to an integer mode read from
   * the tweaker, then applies perspective and camera(). Chase modes lerp the position toward a
   * moving target, and prevCameraMode detects mode switches so the position can be reset once on
   * entry.
   */
  class ActionCam {
    Tweaker tweaker;
    PVector focus = new PVector();
    PVector position = new PVector();
    PVector up  = new PVector(0, 1, 0);
    
    float fieldOfView = 60.0f;
    
    /**
     * Orbit radius for mouse mode only; changed by the mouse wheel.
     */
    float rotateCameraDistance = 100;
    
    
    /**
     * Starts at −1 so the first frame counts as a switch into whatever mode the tweaker gives.
     */
    private int prevCameraMode = -1;  
    private PVector prevCameraPos = new PVector();
    private PVector cameraVel = new PVector();
    /**
     * Fixed points for mode 6: the camera starts at distantPos, glides toward hoverPos and looks
     * at towerPos.
     */
    private PVector hoverPos = new PVector(-20,-40,30);
    private PVector towerPos = new PVector(1,-40,3);
    private PVector distantPos = new PVector(200, -140, 100);
    
    ActionCam(Tweaker tweaker) {
      this.tweaker = tweaker;
    }
    
    public void update() {
      float cameraDistance = tweaker.value("cameraDistance", 10);
      float rotationAngle = tweaker.value("cameraRotation", 0);
      float pitchAngle = tweaker.value("cameraPitch", 0);
      float chaseAcceleration = tweaker.value("cameraChaseAcceleration", 0.01f);
      float sideX = tweaker.value("cameraSideX", 0 );
      // The cast truncates toward zero, so a tweaked value of 2.7 selects mode 2 and −0.5 selects
      // mode 0; a mode above 7 matches no branch, so no camera call is made that frame.
      int cameraMode = (int)tweaker.value("cameraMode", 0);
      
      // Modes: 0 or below is mouse orbit, 1 orbits the origin, 2 orbits a point offset by
      // cameraSideX, 3, 4, 5 and 7 chase ivy tips, and 6 is a fly-in toward the tower.
      if(cameraMode <= 0) {
        mouseRotateLook();
      } else if(cameraMode == 1) {
        focus.set(0,0,0);
        rotoCamera(cameraDistance, rotationAngle, pitchAngle);
      } else if(cameraMode == 2) {
        focus.set(sideX, -1,0);
        rotoCamera(cameraDistance, rotationAngle, pitchAngle);
      } else if(cameraMode == 3) {
        // Mode 3 chases and looks at the same ivy tip; modes 4 and 7 chase one ivy's tip while
        // looking at another's.
        activateChaseCam(ivy1.branchPos, ivy1.branchPos, cameraMode, cameraDistance, chaseAcceleration);  
      } else if(cameraMode == 4) {
        activateChaseCam(ivy3.branchPos, ivy4.branchPos, cameraMode, cameraDistance, chaseAcceleration);  
      } else if(cameraMode == 5) {
        activateChaseCam(ivy5.branchPos, ivy5.branchPos, cameraMode, cameraDistance, chaseAcceleration);  
      } else if(cameraMode == 6) {
        // On entry to mode 6 the camera jumps to the distant point; after that it only glides.
        if(prevCameraMode != cameraMode) {
          position.set(distantPos);
          cameraVel.set(-10,-10,2);
        }
        focus.set(towerPos);
        chaseCamera(hoverPos, chaseAcceleration);
      } else if(cameraMode == 7) {
        activateChaseCam(ivy5.branchPos, ivy2.branchPos, cameraMode, cameraDistance, chaseAcceleration);  
      } 
        
      // Recorded after the branches run, so the next frame can tell whether the mode changed.
      prevCameraMode = cameraMode;
      prevCameraPos.set(position);
      
    }
    
    /**
     * On a mode switch the camera is placed near the target and raised by 0.8 × dist (negative y
     * is up), for example 8 units above for dist 10; after that it only lerps. The target is
     * passed as the ivy's branchPos, which is a segment's live endpos, so the chase follows the
     * growing tip.
     */
    public void activateChaseCam(PVector target, PVector foc, int mode, float dist, float acc) {
      if(prevCameraMode != mode) {
        position.set(target).add(-0.4f, -dist * 0.8f,-1);
        cameraVel.set(0, 0, 0);
      }
      focus.set(foc);
      chaseCamera(target, acc);
    }
    
    private PVector tempAcc = new PVector();
    /**
     * Each call closes the given fraction of the remaining gap, so the speed depends on frame
     * rate: with 0.01, after 100 frames about 1 − 0.99¹⁰⁰ ≈ 63% of the starting gap is closed.
     */
    public void chaseCamera(PVector target, float chaseAcceleration) {
        position.lerp(target, chaseAcceleration);
        updateCamera();      
    }
    
    /**
     * Angles are in degrees, converted with TWO_PI × a / 360; for example dist 10, rotation 0,
     * pitch 90 gives (10, −5, 0), since the −dist/2 term lifts the whole orbit by half the
     * distance.
     */
    public void rotoCamera(float dist, float rotationAngle, float pitchAngle) {      
      position.set(dist * cos(TWO_PI * rotationAngle / 360.0f ) * sin(TWO_PI * pitchAngle / 360.0f), dist * cos(TWO_PI * pitchAngle / 360.0f ) - dist/2, dist * -sin(TWO_PI * rotationAngle / 360.0f ) * sin(TWO_PI * pitchAngle / 360.0f));
      updateCamera();
    }
    
    /**
     * Mouse x across the window maps to 0…2π of rotation, and mouse y to 0…π of elevation, fed
     * into the same spherical formula as rotoCamera.
     */
    public void mouseRotateLook() {
      focus.set(0,0,0);
      float rotationAngle = map(mouseX, 0, width, 0, TWO_PI);
      float elevationAngle = map(mouseY, 0, height, 0, PI);
      position.set(rotateCameraDistance * cos(rotationAngle) * sin(elevationAngle), rotateCameraDistance * cos(elevationAngle) - rotateCameraDistance / 2, rotateCameraDistance * -sin(rotationAngle) * sin(elevationAngle ));
      updateCamera();
    }
    
    /**
     * There is no bound, so the radius can pass zero and go negative, which puts the camera on the
     * opposite side of the origin.
     */
    public void changeDistance(float amount) {
      rotateCameraDistance += amount;
    }
    
    private void updateCamera() {
      perspective();
      // 60 / 360 × TWO_PI = π/3 radians of vertical field of view; the float cast keeps the aspect
      // fractional, for example 1920 / 1080 ≈ 1.78 instead of integer 1.
      perspective(fieldOfView / 360.0f * TWO_PI, (float) width / height, 0.1f, 10000);  
      camera(position.x, position.y, position.z,
       focus.x, focus.y, focus.z, 
       up.x, up.y, up.z);      
    }
  }
  
  /**
   * Sparse room grid: generate drops cells at random integer coordinates into a map keyed by Int3,
   * each with randomly enabled walls, and draw renders every stored cell with the shared color and
   * sizes.
   */
  class Castle { 
    /**
     * Lookups rely on Int3's value-based equals and hashCode, so any Int3 with the same
     * coordinates finds the cell.
     */
    HashMap<Int3, Cell> cells = new HashMap<Int3, Cell>();
  
    float cellWidth = 3.0f;
    float cellHeight = 4.0f;
    /**
     * 3.0 × 0.15 = 0.45 units thick, so wallOverlap is 0.225.
     */
    float wallThickness = cellWidth * 0.15f;
    // Make sure walls overlap slightly. 
    // Makes lighting nicer (normal of the wall not on the exact middle of an adjacent straight face).
    float wallOverlap = wallThickness * 0.5f;
    
    int col;
    PVector pos;
  
    XoroShiro random;
    Castle() {
      // Uses the sketch's random() in HSB, so the hue falls between 70 and 90.
      col = color(random(70,90),random(5,30),random(20,40));
      pos = new PVector();
      random = new XoroShiro(422);
      generate();
    }    
  
    /**
     * The cell copies the location in its constructor and is stored under that copy, so callers
     * such as generate can reuse and change their Int3 afterwards without disturbing the map.
     */
    public Cell getOrCreateCell(Int3 location) {
      Cell c = cells.get(location);
      if(c == null) {
        c = new Cell(this, location);
        cells.put(c.location, c); 
      }
      return c;
    }
    
    public void generate() {
      Int3 loc = new Int3();
      
      // Add some random rooms.
      int numChambers = 100;
      // (int) truncates toward zero, so random(−4, 4) gives −3…3 plus −4 only at exactly −4.0, and
      // 0 is hit by the whole (−1, 1) range, about twice as often as any other value.
      int radius = 4;
      
      // A coordinate that repeats reuses its cell and overwrites its wall flags, so fewer than 100
      // distinct cells can result.
      for(int i = 0; i < numChambers; i++) {
        loc.x = (int)random(-radius,radius);
        loc.y = (int)random(-radius,radius);
        loc.z = (int)random(-radius,radius);
        
        Cell cell = getOrCreateCell(loc);
        
        // Each cell gets a west wall with chance 0.4, a north wall with 0.4 and a roof with 0.8.
        cell.westWall = random(0,1) < 0.4f;
        cell.northWall = random(0,1) < 0.4f;
        cell.roof = random(0,1) < 0.8f;
      }

    }
    
    public void draw() {
      noStroke();
      pushMatrix();
    
      for(Cell cell : cells.values()) {
        cell.draw();
      }
      popMatrix(); 
    }
  }

  // Cell of 3D world. Contains 3 walls (west, north and roof). 
  class Cell {
    /**
     * Own copy of the grid coordinate; it also serves as this cell's map key.
     */
    Int3 location;
    Castle castle;
    int col;
    
    boolean westWall = true;
    boolean northWall = true;
    boolean roof = true;
    
    Cell(Castle castle, Int3 location) {
      this.location = new Int3();
      this.castle = castle;
      this.location.set(location);
      col = castle.col;
    }
    
    public void draw() {
      // World position is the castle offset plus grid coordinate times cell size; x and z use
      // cellWidth, y uses cellHeight.
      float x = castle.pos.x + location.x * castle.cellWidth;
      float y = castle.pos.y + location.y * castle.cellHeight;
      float z = castle.pos.z + location.z * castle.cellWidth;
      
      float w = castle.cellWidth;
      float h = castle.cellHeight;
      float t = castle.wallThickness;
      float overlap = castle.wallOverlap;

      // Each enabled face is a thin box centered on its side of the cell and padded by the overlap
      // in both of its long dimensions.
      if(westWall)
        drawBlock(col,
        x, y + h * 0.5f, z + w * 0.5f,
        t, h + overlap, w + overlap);
      
      if(northWall)
        drawBlock(col,
        x + w * 0.5f, y + h * 0.5f, z, 
        w + overlap, h + overlap, t);
      
      if(roof)
        drawBlock(col,
        x + w * 0.5f, y - h, z + w * 0.5f, 
        w + overlap, t, w + overlap);
    }
    
    /**
     * Moves to the block center and moves back by the same amount at the end instead of using
     * push/pop, so the closing translate is needed to restore the matrix for the next block.
     */
    public void drawBlock(int col, float cx, float cy, float cz, float sx, float sy, float sz) {
      translate(cx, cy, cz);
      fill(col);
      box(sx,sy,sz);
      
      // Sets global sphere detail, which stays in effect for any later sphere() calls.
      sphereDetail(6,5);
      //intersperse some highlights to give the box some structure
      castle.random.setSeed(location.x, new long[]{ location.y, location.z });
      for(int i = 0; i < 30; i++) {
        fill(hue(col) + castle.random.nextFloat(-5, 5), 
        saturation(col) + castle.random.nextFloat(-10, 10), 
        brightness(col) + castle.random.nextFloat(-15, 15));
        float dx = castle.random.nextFloat(-sx/2, sx/2);
        float dy = castle.random.nextFloat(-sy/2, sy/2);
        float dz = castle.random.nextFloat(-sz/2, sz/2);
        // The radius is 8–14% of the largest box dimension; for a wall 3.225 long that is about
        // 0.26–0.45.
        float r = max(sx,sy,sz) * castle.random.nextFloat(0.08f,0.14f);
        
        pushMatrix();
        translate(dx,dy,dz);
        float scaling = 0.5f;
        scale(1 + castle.random.nextFloat(-scaling, scaling), 1 + castle.random.nextFloat(-scaling, scaling), 1 + castle.random.nextFloat(-scaling, scaling));
        rotateX(castle.random.nextFloat(0, TWO_PI));
        rotateY(castle.random.nextFloat(0, TWO_PI));
        rotateZ(castle.random.nextFloat(0, TWO_PI));
        sphere(r);
        popMatrix();
      }
      
      // Undoes the opening translate, so the caller's matrix is unchanged.
      translate(-cx, -cy, -cz);
    }
  }

  /**
   * Each line ends in \n so text() breaks it, and drawCredits scrolls the whole block vertically.
   */
  String credits = 
  "Forest Ivy Castle\n"+
  "\n"+
  "by Hillside Crew\n"+  
  "\n"+
  "coded in 29 hours\n"+
  "for Graffathon 2019\n"+
  "\n"+
  "  Ivy by Vinewright\n"+
  "  Castle by stonemason\n"+
  "  Background by Skypainter\n"+
  "\n"+
  "Music: \"Majestic Hills\"\n"+
  "    by: Kevin MacLeod\n"+
  "    (creative commons cc-by)\n";
  PFont creditFont;
  String FONT_NAME = "JosefinSans-Bold.ttf";

  public void initCredits() {
    // Loaded from the sketch at size 32; textSize below rescales it to the window.
    creditFont = createFont(FONT_NAME, 32);  // Create the font
    textFont(creditFont);
    // Integer math scales 32 px at an 800-pixel width: 1920 wide gives 76, and 1366 gives 54
    // (54.64 truncated).
    int fontSize = 32 * width / 800;
    textSize(fontSize);      
  }

  public void drawCredits() {        
    // Values at −0.99 or below hide the credits, which the fallback −1 does.
    float relPos = tweaker.value("creditsPos", -1);

    fill(0,0,100,75);
    
    if(relPos <= -0.99f)
      return;
    
    lights();
    
    // The baseline y is −relPos × height: relPos 0 puts the first line at the top edge, and −0.5
    // puts it halfway down.
    float creditPos = -relPos * height;

    fill(0,0,100,75);

    text(credits, width * 0.2f, creditPos);
  }

  /**
   * One growing plant: a tree of PlantSegments rooted at root plus the growth, color and autumn
   * settings they read. drawIvy updates the whole tree once per call and then draws it. During the
   * update, tip positions are summed into mean to get an average tip position, which new segments
   * use to steer away, and the first still-growing tip is published as branchPos for the camera.
   */
  class Ivy {
    PlantSegment root;
    /**
     * Counts every segment created in this plant; it drives the thickness-loss ramp in updateIvy.
     */
    int segmentAmount = 0;
    
    /**
     * A segment grows 0.03 per update up to 0.2; it spawns its continuation once longer than 0.1
     * (after 4 updates, 0.12) and tries to branch once longer than 0.16 (after 6 updates, 0.18).
     */
    float maxSegmentLenght=0.2f;
    float segmentBranchLenght = maxSegmentLenght*0.8f;
    float segmentChildbirtLengt = maxSegmentLenght*0.5f;
    
    float growthSpeed = 0.03f ;     
    /**
     * Each nested branch level gets half its parent's chance: 0.052, 0.026, 0.013 and so on.
     */
    float branchProbability = 0.052f;
    float branchProbabilityMultiplier = 0.5f;
    PVector tempForDissat = new PVector();
    
    int segmentSideAmount=5;
    PVector upDirection = new PVector();
    
    float previousSecondsFromStart;
    /**
     * Delta time between consecutive updates; used for root thickening and leaf growth.
     */
    float secondFromPreviousUpdate;
    
    float branchWildness = 1.2f;
    float turnstrength = 0.6f;
    /**
     * Starts at 1 for the main stem; it is the divisor for the average tip position and is capped
     * by maxBranchAmount across the whole plant.
     */
    int branchamount = 1;
    /**
     * Segment count at which a chain stops: because segmentcount / maxBranchLength is integer
     * division, the quotient is 0 until segmentcount reaches this limit, so a chain keeps going
     * until then and ends at it.
     */
    int maxBranchLength = 740;
    float maxBranchAmount = 25;
    float maxBranchWidth = 0.5f;
    float branchGrowth = 0.01f;    
    /**
     * 0.03 × 20 = 0.6 size per second, so a leaf reaches full size 1 in about 1.67 seconds.
     */
    float leafGrowthSpeed = growthSpeed*20; 
    
    /**
     * Reseeded per leaf in drawLeaf, so each leaf keeps the same random rotation from frame to
     * frame.
     */
    XoroShiro rnd = new XoroShiro();
    PVector mean = new PVector();
    PVector prevMean = new PVector();
    float ivyseed = 0;
    float leafprob = 0.5f;
    /**
     * The loss per segment ramps from 0.955 with no segments to 0.975 at 800; for example 400
     * segments gives 0.965, and past 800 the last ramped value stays.
     */
    float startticknessLoss = 0.955f; 
    float thicknesLoss = startticknessLoss;
    float laterThicknessLoss = 0.975f;
    int segmentToChangeLoss = 800;
    
    /**
     * Segments go from sprout to branch color in 1 / 0.3 ≈ 3.3 seconds, then to root color over 1
     * / 0.03 ≈ 33 seconds; leaves reach their own color in 1 / 0.2 = 5 seconds.
     */
    float freshColorChangeRate = 0.3f;
    float colorChangeRate = 0.03f;
    float leafColorChangeRate = 0.2f;
    int sproutColor = color(30,38,68);
    int branchColor = color(33,53,50);
    int rootColor = color(5,26,30);
    int leafColor = color(35,31,40);
    int leafColorAutum = color(10,80,70);
    /**
     * Scratch vectors shared by all of this plant's leaves and segments; ca receives the vector to
     * the nearest castle voxel.
     */
    PVector tNormal = new PVector();
    PVector t1 = new PVector();
    PVector t2 = new PVector();
    PVector p1 = new PVector();
    PVector p2 = new PVector();
    PVector p3 = new PVector();
    PVector ca = new PVector();
    float atumness = 0;
    /**
     * Once set it is not cleared, and timeOfBoom = 0 marks that the explosion start has not been
     * stamped yet.
     */
    boolean leafGoBoom = false;
    float timeOfBoom = 0;
    float boomspeed = 3;
    
    /**
     * Starts as its own vector but is later replaced by a reference to a segment's endpos, so
     * readers see the tip move as it grows.
     */
    PVector branchPos = new PVector();
    boolean branchPosFound = false;
    
    /**
     * Same as the two-argument constructor except that it overrides the segment limit after the
     * root is built.
     */
    Ivy(PVector startpos, PVector upDirection ,int maxBranchLength) {
      this.upDirection.set(upDirection);
      root = new PlantSegment(startpos, this); 
      previousSecondsFromStart = secondsFromStart();
      secondFromPreviousUpdate = secondsSince(previousSecondsFromStart);
      // Draws from the sketch's random sequence, so the order in which ivies are built affects
      // every later random value.
      ivyseed = random(0,255);
      this.maxBranchLength = maxBranchLength;
    }
    Ivy(PVector startpos, PVector upDirection) {
      this.upDirection.set(upDirection);
      root = new PlantSegment(startpos, this); 
      previousSecondsFromStart = secondsFromStart();
      secondFromPreviousUpdate = secondsSince(previousSecondsFromStart);
      ivyseed = random(0,255);
    }  
    
    public void addSegmentAmount() {
      segmentAmount++;
    }
    public void addBranchAmount() {
      branchamount++;
    }
    
    public void addToMean(PVector v) {
      mean.add(v);
    }
    
    /**
     * Runs the growth step; the order matters because branchPosFound must be cleared and mean
     * reset before the recursive update fills them, and prevMean is computed only after it.
     */
    private void updateIvy() {
      branchPosFound = false;
      if(segmentAmount < segmentToChangeLoss) {
        // Clamps through map's linear ramp; once segmentAmount reaches 800 the branch is skipped
        // and the last value stays.
        thicknesLoss =  map(segmentAmount, 0, segmentToChangeLoss,  startticknessLoss, laterThicknessLoss);
      }
  
      atumness = tweaker.value("atumness",0);
      // The autumn thresholds are one-way for this plant: above 0 the root stops thickening, above
      // 0.5 leaves stop growing, and at 1 or more the leaves scatter.
      if(atumness > 0) {
        branchGrowth = 0;
      }
      if(atumness > 0.5f) {
        leafGrowthSpeed = 0;
      }
      if(atumness >= 1) {        
        atumness = 1;
        leafGoBoom = true;
      }
      if(leafGoBoom && timeOfBoom == 0) {
        timeOfBoom = secondsFromStart();
      }
  
      // The root's start is a baseline term in the sum along with every tip, before the division
      // by branchamount.
      mean.set(root.startpos);
      secondFromPreviousUpdate = secondsSince(previousSecondsFromStart);
      
      previousSecondsFromStart = secondsFromStart();
      // At 0.01 per second the root reaches the 0.5 cap after 50 seconds of timeline.
      root.startThickness += branchGrowth * secondFromPreviousUpdate;
      if(root.startThickness > maxBranchWidth ) {
        root.startThickness = maxBranchWidth;
      }
      
      root.update();

      // div changes mean in place, which is fine because mean is reset at the start of the next
      // update; new segments created next update read prevMean.
      prevMean.set(mean.div(branchamount));  
  
    }
      
    public void drawIvy() {
      noStroke();
      updateIvy();

      root.drawSegment();
    }
  }
  /**
   * A leaf on the end of a segment: it grows to full size, fades from sprout to its own jittered
   * summer color, shifts toward a jittered autumn color as atumness rises, and once the plant's
   * leaves scatter it flies off along its own random direction while tumbling.
   */
  class Leaf {
    PlantSegment parentSegment;
    Ivy plant;
    int leafCol;
    int autumCol;
    int currentSummerColor;
    float leafsize = 0;    
    float maxLeafsize = 1;
    float leafBirthSecondFromStart;
    PVector randomDirection;
    
    
    Leaf(Ivy plant, PlantSegment parentSegment) {
      this.plant = plant;
      this.parentSegment = parentSegment;
      leafBirthSecondFromStart = secondsFromStart();   
      
      // Each channel is jittered by (int)random(−10, 10), which gives −9…9 except at exactly
      // −10.0.
      leafCol = color( hue(plant.leafColor) + (int)random(-10,10),
                       saturation(plant.leafColor) + (int)random(-10,10),
                       brightness(plant.leafColor) + (int)random(-10,10));
      autumCol = color(hue(plant.leafColorAutum) + (int)random(-10,10),
                       saturation(plant.leafColorAutum) + (int)random(-25,15),
                       brightness(plant.leafColorAutum) +(int)random(-15,15));
      currentSummerColor = leafCol;                      
       
      // x is never negative and y leans positive, which in Processing's y-down space sends
      // scattered leaves outward and mostly downward.
      randomDirection = new PVector(random(0,3), random(-0.5f,1), random(-1,1));  

    }
    
    public void updateLeaf() {
      // Growth follows timeline seconds, not frames; the size is capped at 1.
      leafsize += plant.leafGrowthSpeed * plant.secondFromPreviousUpdate;
      if(leafsize > maxLeafsize) {
        leafsize = maxLeafsize;
      }     
    }
    
    public void drawLeaf() {
      // Seeding from segment depth plus the plant seed gives each leaf the same rotation every
      // frame, though leaves at equal depth in one plant share it.
      plant.rnd.setSeed(parentSegment.segmentcount + plant.ivyseed);

      // While there is no autumn, the summer color is recomputed and stored; once atumness rises
      // it stays frozen at the last stored value and blends toward autumCol.
      if(plant.atumness == 0) {
        float colorage = secondsSince(leafBirthSecondFromStart) * plant.leafColorChangeRate;
        if(colorage > 1) {
          colorage = 1;
        }
        currentSummerColor = lerpColor(plant.sproutColor, leafCol, colorage);
        fill(currentSummerColor);
      }
      else {
        fill(lerpColor(currentSummerColor, autumCol , plant.atumness));
      }                      

      if(!plant.leafGoBoom) {
        pushMatrix();
        translate(parentSegment.endpos.x, parentSegment.endpos.y, parentSegment.endpos.z);    
        rotateX(PI/2f);
        rotateZ(plant.rnd.nextFloat(TWO_PI));
        // Tilts up by at most 10% of a turn, plus a droop of up to 15% of a turn as atumness goes
        // to 1.
        rotateX(-TWO_PI * plant.rnd.nextFloat(0,0.1f) + plant.atumness * TWO_PI * 0.15f);    
        // Offsets by the branch's end radius so the leaf starts at the surface rather than the
        // axis.
        translate(0,-parentSegment.endThickness,0);
        scale(leafsize);
        drawPart();
        popMatrix();
      } else {
        pushMatrix();
        // The offset grows linearly with time: 2 seconds after the scatter, a leaf with direction
        // (1, 0.5, 0) is 6 units along x and 3 along y from its segment.
        translate(parentSegment.endpos.x + randomDirection.x * secondsSince(plant.timeOfBoom) * plant.boomspeed,
        parentSegment.endpos.y + randomDirection.y * secondsSince(plant.timeOfBoom) * plant.boomspeed,
        parentSegment.endpos.z + randomDirection.z * secondsSince(plant.timeOfBoom) * plant.boomspeed);
        plant.rnd.setSeed(parentSegment.segmentcount + plant.ivyseed);
        rotateX(PI/2f + secondsSince(plant.timeOfBoom) * plant.rnd.nextFloat(0.9f,4));
        rotateZ(plant.rnd.nextFloat(TWO_PI) + secondsSince(plant.timeOfBoom) *  plant.rnd.nextFloat(0.5f,3));
        rotateY(secondsSince(plant.timeOfBoom) * plant.rnd.nextFloat(1,2));
        scale(leafsize);
        drawPart();
        popMatrix();

      }
    }  

    public void addTriangle(PVector p1, PVector p2, PVector p3) {
      // Sets one flat normal from the triangle's winding before its three vertices.
      faceNormal(p1, p2, p3, plant. tNormal);
      normal(plant.tNormal.x, plant.tNormal.y, plant.tNormal.z);
      vertex(p1);
      vertex(p2);
      vertex(p3);
    }
    
    
    /**
     * Computes (p1 − p2) × (p1 − p3) into normall using the plant's shared scratch vectors, so it
     * must finish before another call reuses them.
     */
    public PVector faceNormal(PVector p1, PVector p2, PVector p3, PVector normall) {
      plant.t1.set(p1);
      plant.t1.sub(p2);
    
      plant.t2.set(p1);
      plant.t2.sub(p3);
    
      plant.t1.cross(plant.t2, normall);
      return normall;
    }
    
    /**
     * The leaf runs along −y, 0.95 long, split into 6 slices; each slice adds two triangles per
     * side, 24 triangles in all, for example slice 2 covering relPos 1/3 to 1/2.
     */
    public void drawPart() {
      int leafSegments = 6;     
      float leafLength = 0.95f;
      float leafWidth = 0.6f;
      float upTilt = 0.25f; // How much the leaf tilts up.
      
      noStroke();
      
      beginShape(TRIANGLES);
      
      for(int i = 0; i < leafSegments; ++i) {
        float relPos = map(i, 0,leafSegments, 0,1);
        float nextRelPos = map(i + 1, 0,leafSegments, 0,1); 
        

        // right side
        leafEdgePoint(relPos, 0.5f * leafWidth, leafLength , upTilt, plant.p1);
        // p1, p2 and p3 are the plant's shared scratch vectors, refilled for each triangle and
        // consumed at once by addTriangle.
        leafCenterPoint(relPos ,leafLength , plant.p2);
        leafCenterPoint(nextRelPos, leafLength, plant.p3);
        addTriangle(plant.p1, plant.p2 , plant.p3);

        leafCenterPoint(nextRelPos, leafLength, plant.p1);
        leafEdgePoint(nextRelPos, 0.5f * leafWidth, leafLength, upTilt, plant.p2);
        leafEdgePoint(relPos, 0.5f * leafWidth, leafLength, upTilt, plant.p3);        
        addTriangle(plant.p1, plant.p2 , plant.p3); 
        
        // left side
        leafCenterPoint(relPos, leafLength, plant.p1);
        leafEdgePoint(relPos, -0.5f * leafWidth, leafLength, upTilt, plant.p2);
        leafCenterPoint(nextRelPos, leafLength, plant.p3);        
        addTriangle(plant.p1, plant.p2 , plant.p3);  
       
        leafEdgePoint(nextRelPos, -0.5f * leafWidth, leafLength, upTilt, plant.p1);
        leafCenterPoint(nextRelPos, leafLength, plant.p2);
        leafEdgePoint(relPos, -0.5f * leafWidth, leafLength, upTilt, plant.p3);        
        addTriangle(plant.p1, plant.p2 , plant.p3);  
      }    
      endShape();
    }
    
    public float mapClamp(float value, float sourceStart, float sourceEnd, float destStart, float destEnd) {
      // Clamps before mapping, so out-of-range input maps to the ends: mapClamp(0.9, 0.8, 1, 0, 1)
      // = 0.5, and 1.2 gives 1.
      return map(constrain(value, sourceStart, sourceEnd), sourceStart,sourceEnd, destStart,destEnd);
    }
    
    public void leafCenterPoint(float relPos, float leafLen, PVector pos) {
      // The midrib goes from 0 at the stem to −leafLen at the tip, with x and z zero.
      float y = mix(relPos, 0, -leafLen);
      pos.x = 0;
      pos.y = y;
      pos.z = 0;      
    }
    
    public float mix(float t, float a, float b) {
      // Linear blend from a at t = 0 to b at t = 1; mix(0.5, 0, −0.95) = −0.475.
      return (b - a) * t + a;
    }
  
    public void leafEdgePoint(float relPos, float leafR, float leafLen, float upTilt, PVector pos) {
      float cutoverPoint = 0.8f;      
      
      // Half width at base.
      float baseW = pow(mapClamp(relPos, 0,cutoverPoint, 0, 1), 0.5f);
      // Leaf tip width.
      float tipW = 0.5f * (1 + cos(TWO_PI * mapClamp(relPos, cutoverPoint,1, 0, 1) * 0.5f));
      
      // Half width interpolated along length of leaf.
      float w = mix(relPos, baseW, tipW);
          
      // Worked at relPos 0.5 with leafR 0.3: baseW = √0.625 ≈ 0.79, tipW = 1, w ≈ 0.895, so x ≈
      // 0.134; at relPos 0 and 1, w is 0, giving pointed ends.
      float x = 0.5f * leafR * w;
      // The edge rises toward +z most at mid-length: at relPos 0.5 with leafR 0.3 that is 0.25 ×
      // 0.3 × 1 = 0.075, falling to 0 at both ends.
      float z = 0 + upTilt * abs(leafR) * sin(PI * min(relPos, 1 - relPos));
      float y = mix(relPos, 0, -leafLen);
      
      pos.x = x;
      pos.y = y;
      pos.z = z;
    }
  }  
  
  /**
   * One node of the ivy tree: it grows to a fixed length along its direction, may spawn one
   * continuation and one side branch, and draws itself as a tapered cylinder before its leaf and
   * children. Updates and draws recurse through nextSegment first, then branchSegment.
   */
  class PlantSegment {
    PlantSegment parent;
    PlantSegment nextSegment;
    PlantSegment branchSegment;
    Leaf leaf;
    Ivy plant;
    
    PVector startpos = new PVector();    
    PVector endpos = new PVector(); // Position of the tip
    /**
     * Start thickness is re-read from the parent's end on each update, so the taper flows down the
     * tree as the root thickens.
     */
    float startThickness;
    float endThickness;
    PVector direction = new PVector(); 
    float segmentLength;
    /**
     * Depth from the root along this path, with the root at 1; it is compared against
     * maxBranchLength and used to seed leaves.
     */
    int segmentcount;
    boolean branchTried = false;
    float noiseseed = 0;
    float branchProbability = 0;
    boolean branchEnding = false;
    
    
    int maxBranchLength = 0;
    
    boolean triedLeaf = false;
    
    float segmentBirthSecondFromStart;
    
    // Primary segment starting at specified position
    PlantSegment(PVector startpos, Ivy plant) {
      // The root segment starts with zero thickness and length at the start point, pointing along
      // the plant's up direction.
      this.startpos.set(startpos);
      this.endpos.set(startpos);
      this.plant = plant;
      this.startThickness = 0;
      this.endThickness = 0;
      this.direction.set(plant.upDirection);
      direction.normalize();      
      this.segmentLength = 0;
      plant.addSegmentAmount();
      segmentcount = 1;
      noiseseed = 0;
      branchProbability = plant.branchProbability;
      maxBranchLength =plant.maxBranchLength;
      segmentBirthSecondFromStart = secondsFromStart();
    }
    
    // Attach a new segment to the end of the last.
    PlantSegment(PlantSegment parent, Ivy plant) {
      // Inherits the parent's noise seed so a chain follows one continuous noise path, moving 0.5
      // along it per segment (noisepos = segmentcount / 2).
      this.parent = parent;
      this.noiseseed = parent.noiseseed;
      this.startpos.set(parent.endpos);
      this.endpos.set(parent.endpos);
      this.plant = plant;
      this.startThickness = parent.endThickness;
      this.endThickness = 0;
      this.segmentcount = parent.segmentcount + 1;
      float noisepos = segmentcount / 2f;
      this.direction.set(parent.direction);
      direction.normalize();
      branchProbability = parent.branchProbability;
      
      segmentBirthSecondFromStart = secondsFromStart();
      this.segmentLength = 0;
      plant.addSegmentAmount();
      maxBranchLength = parent.maxBranchLength;      
      
      // Each axis is turned by noise mapped to ±turnstrength (±0.6); the three constant offsets
      // make the axes sample different noise.
      direction.add(map(noise(noiseseed + noisepos + 113.13f),0,1,-plant.turnstrength,plant.turnstrength), 
       map(noise(noiseseed + noisepos + 231.12f),0,1,-plant.turnstrength,plant.turnstrength),
       map(noise(noiseseed + noisepos + 21.21f),0,1,-plant.turnstrength,plant.turnstrength));
       
      // Add a little gravity and dissatraction.
      direction.add(plant.upDirection.x * 0.07f,plant.upDirection.y * 0.07f,plant.upDirection.z * 0.07f);
      // Adds a push of length 0.05 away from the average tip position from the last update; if the
      // two points coincide the normalized vector stays zero and adds nothing.
      plant.tempForDissat.set(plant.prevMean).sub(startpos).normalize().mult(-0.05f);
      direction.add(plant.tempForDissat);
    
      // Bend us back towards wall if we are too close or too far away.
      boolean foundWall = castle.getCastleDistance(endpos, plant.ca);
    
      if(foundWall) {
      
        // Distance is to the nearest voxel center: under 0.95 the segment is pushed away by 0.5,
        // over 0.95 it is pulled in by 0.5, and exactly 0.95 is left alone, so the ivy tends to
        // hug walls at about that distance.
        float distance = plant.ca.mag();
        plant.ca.normalize();
      
        if(distance < 0.95f) {
          direction.add(plant.ca.mult(-0.5f));
        }
      
        // bend towards castle wall if too far away
        if(distance > 0.95f ) {
          direction.add(plant.ca.mult(0.5f));
        }
      }      
      direction.normalize();

    }
    
    // Start a branch from the end of the parent segment.
    PlantSegment(PlantSegment parent, Ivy plant, PVector direction, float maxLengthMul) {
      // Starts a side branch at the parent's end with a given direction and its own random noise
      // seed.
      this.parent = parent;
      this.startpos.set(parent.endpos);
      this.endpos.set(parent.endpos);
      this.plant = plant;
      this.startThickness = parent.endThickness;
      this.endThickness = 0;
      this.direction.set(direction);
      direction.normalize();
      this.segmentLength = 0;
      noiseseed = random(0,100);
      plant.addSegmentAmount();
      
      this.segmentcount = parent.segmentcount + 1;
      // Halves the chance at each branch level, and scales the segment limit: 740 × 0.75 = 555, or
      // 740 × 0.1 = 74.
      branchProbability = plant.branchProbabilityMultiplier * parent.branchProbability;
      maxBranchLength = (int)(parent.maxBranchLength * maxLengthMul);
      segmentBirthSecondFromStart = secondsFromStart();
    }

    
    public void update() {
      if(parent != null) {
        // Tips with no children taper to 0 to form a point, while inner segments keep at least
        // 0.01 so they stay visible.
        startThickness = parent.endThickness;
        endThickness =  startThickness * plant.thicknesLoss;

        
        if(nextSegment == null && branchSegment == null) {
          endThickness = 0;
        }
        else {
          if(endThickness < 0.01f) {
            endThickness = 0.01f;
          }
        }
      } 
      else {
        endThickness = startThickness * plant.thicknesLoss;            
      }
      
      boolean startposChanged = false;
      if(parent != null && !parent.endpos.equals(startpos)) {
        startpos.set(parent.endpos);
        startposChanged = false;
      }
      boolean segmentGrown = false;
      // Grows by growthSpeed per update, capped at 0.2; the 7th update would reach 0.21 and is
      // clamped.
      if(segmentLength < plant.maxSegmentLenght) {
        segmentGrown = true;
        segmentLength += plant.growthSpeed;
        if(segmentLength > plant.maxSegmentLenght) {
          segmentLength = plant.maxSegmentLenght;
        }
      }
      // endpos is rebuilt as startpos + direction × segmentLength.
      if(startposChanged || segmentGrown) {
        this.endpos.set(direction);
        this.endpos.mult(segmentLength);
        this.endpos.add(startpos);
      }

      // Only one continuation is ever created, and an ending segment never gets one.
      if(segmentLength > plant.segmentChildbirtLengt && nextSegment == null && !branchEnding) {
        if(random(0,1) > segmentcount/maxBranchLength) {
          nextSegment = new PlantSegment(this,plant);
        }
        else {
          branchEnding = true;
        }
      }
      // The branch attempt happens once per segment, and only while the plant holds fewer than
      // maxBranchAmount (25) branches.
      if(!branchTried && segmentLength > plant.segmentBranchLenght) {
        branchTried = true;
        if(plant.branchamount < plant.maxBranchAmount) {
          float r = random(0,1);
          if(r < branchProbability) {      
            PVector d = direction.copy();
            // Adds uniform jitter of up to ±1.2 per axis to the current direction, then
            // normalizes, so branches can leave at wide angles.
            d.add(random(-plant.branchWildness, plant.branchWildness), random(-plant.branchWildness, plant.branchWildness), random(-plant.branchWildness, plant.branchWildness));
            branchSegment = new PlantSegment(this,plant, d.normalize() , 0.75f);
            plant.addBranchAmount();
          }
          r = random(0,1);
          // A segment holds one branch, so the second roll is only for a segment still without one.
          if(branchSegment == null && r < branchProbability * 0.1f) {      
            PVector d = direction.copy();
            d.add(random(-plant.branchWildness, plant.branchWildness), random(-plant.branchWildness, plant.branchWildness), random(-plant.branchWildness, plant.branchWildness));
            branchSegment = new PlantSegment(this,plant, d.normalize() , 0.1f);
            plant.addBranchAmount();
          }
        }
      }     
      
      // One leaf roll, with chance 0.5, for segments without a side branch, made only after the
      // branch attempt.
      if(leaf == null && branchSegment == null && branchTried && !triedLeaf ) {
        float r = random(0,1);
        triedLeaf = true;
        if(r < plant.leafprob) {
          leaf = new Leaf(plant,this);
        }
      }
      
      // A segment that ends its chain always gets a leaf, even if the earlier roll failed.
      if(branchEnding && leaf == null) {
        leaf = new Leaf(plant,this);
      }
      
      // Every childless segment, including ended ones, adds its tip to the sum behind the average
      // tip position.
      if(branchSegment == null && nextSegment == null) {
        plant.addToMean(endpos);
      }
      // In this depth-first order, where continuations come before branches, the first childless,
      // still-growing tip becomes branchPos, which is the main stem's tip while it keeps growing.
      if(!plant.branchPosFound && branchSegment == null && nextSegment == null && !branchEnding) {
        plant.branchPosFound = true;
        plant.branchPos = endpos;
      }
      
      if(leaf != null) {
        leaf.updateLeaf();
      }      
      
      // Recursion depth equals chain length, up to the segment limit.
      if(nextSegment != null) {
        nextSegment.update();
      }  
      if(branchSegment != null) {
        branchSegment.update();
      }    
    }
    
    public void drawSegment() {
      // Define color based on the age of the material
      float since = secondsSince(segmentBirthSecondFromStart);
      // fresh to branch
      float colorage = since * plant.freshColorChangeRate;
      if(colorage < 1) {
        fill(lerpColor(plant.sproutColor, plant.branchColor, colorage));
      }
      else {
        since -=  1f / plant.freshColorChangeRate;
        // branch to root color
        colorage = since * plant.colorChangeRate;
        if(colorage > 1) {
          colorage = 1;
        }
        fill(lerpColor(plant.branchColor, plant.rootColor, colorage));          
      }     
      
      pushMatrix();
      // Uses the segment's direction for the cylinder frame, with 5 sides.
      drawCylinder(direction, startpos, endpos, startThickness, endThickness, plant.segmentSideAmount);
      popMatrix();   
      

      if(leaf != null) {
        leaf.drawLeaf();
      }            
      if(nextSegment != null) {
        nextSegment.drawSegment();
      }
      if(branchSegment != null) {
        branchSegment.drawSegment();
      }            
    }
  }
  
  /**
   * Points spread over 2000 × 2000 in x and z, with y from −400 to −100, which is above the scene
   * in y-down space.
   */
  int STAR_COUNT = 1000;
  float[] starX = new float[STAR_COUNT];
  float[] starY = new float[STAR_COUNT];
  float[] starZ = new float[STAR_COUNT];

  public void setupStars() {
    for(int i = 0; i < STAR_COUNT; i++) {
      float skySize = 1000.0f;
      starX[i] = random(-skySize, skySize);
      starY[i] = random(-400, -100);
      starZ[i] = random(-skySize, skySize);
    }
  }

  public void drawSky(){
    drawStars();
  }

  public void drawStars() {
    float starForce = tweaker.value("stars", 1);
    // Alpha follows the force, while the size never drops below the base: force 0.5 gives alpha 50
    // and weight 3.5, and force 2 gives weight 7.
    float starSize=max(1,starForce);

    if(starForce > 0.01f) {
      stroke(55, 34, 95,starForce*100);
      strokeWeight(3.5f*starSize);
      beginShape(POINTS);
      for(int i = 0; i < STAR_COUNT; i++) {
        vertex(starX[i], starY[i], starZ[i]);
      }
      endShape();
    }
  }
  /**
   * Height-field terrain: the constructor fills a 30 × 30 grid from a radial sine ripple plus
   * Perlin noise, the first draw bakes it into a triangle PShape with smoothed normals, and every
   * draw adds noise-placed, wind-swayed grass or trees whose colors follow the tweaked atumness.
   */
  class Terrain {
    int size;
    float cellSize;
    float[][] heights;
    PVector start;
    PVector end;
    /**
     * In the height formula, kumpareDepth scales distance inside the sine, kumparePIsiirto is a
     * phase in multiples of π, and kumpareKorkeus is the ripple amplitude.
     */
    float kumpareDepth;
    float kumparePIsiirto;
    float kumpareKorkeus;
    float surfaceRandomization;
    boolean showGrass;
    
    PShape terrainShape;
    boolean terrainBuilt = false;
    int summerGround = color(25,30,26);
    int autumnGround = color(19,40,55);

    int grassBaseColor= color(19, 40, 55);
    int grassMidColor = color(19, 40, 55);
    int grassTopColor = color(19, 40, 55);
    int grassBaseSummerColor = color(30, 30, 25);
    int grassMidSummerColor = color(30, 40, 35);
    int grassTopSummerColor = color(24, 25, 45);
    int grassBaseAutumnColor = color(25, 20, 35);
    int grassMidAutumnColor = color(20, 24, 45);
    int grassTopAutumnColor = color(15, 20, 55);
    
    
    Terrain(float cellSize, float kumpareDepth, float kumparePIsiirto,float kumpareKorkeus,  float surfaceRandomization, boolean showGrass) {
      size = 30;
      this.cellSize = cellSize;
      this.kumpareDepth = kumpareDepth;
      this.kumparePIsiirto = kumparePIsiirto;
      end = new PVector();
      start = new PVector();
      heights = new float[size][size];
      this.kumpareKorkeus = kumpareKorkeus;
      this.surfaceRandomization = surfaceRandomization;
      this.showGrass = showGrass;
      
      for(int x = 0; x < size; x++) {
        for(int z = 0; z < size; z++) {
          // The noise term peaks at cellSize × size × 0.05, which is 10.5 for the castle hill, and
          // is then multiplied by −4, lifting the ground by up to 42 units; surfaceRandomization
          // shifts the noise coordinates so each terrain differs.
          float pikkukumpare = noise(x * 0.1f + surfaceRandomization * 234.982f, z * 0.1f + surfaceRandomization * 123.123f) * cellSize * size * 0.05f;
          // size / 2 is integer 15, so for cell size 7 grid index 0 sits at −105 and the ripple is
          // centered on index 15.
          float worldX = x * cellSize - size / 2 * cellSize;
          float worldZ = z * cellSize - size / 2 * cellSize;
          float distance = sqrt(worldX * worldX + worldZ * worldZ);
          float kumpare = sin(distance * kumpareDepth * PI + kumparePIsiirto * PI);
            
          // Castle hill example: at distance 0, sin(0.5π) = 1, giving height −30 (raised); at
          // distance 100, 100 × 0.005 × π + 0.5π = π, so the ripple term is 0.
          heights[x][z] = kumpare * kumpareKorkeus + pikkukumpare * -4;
        }
      }      
    }

    /**
     * Only clears the flag; the shape is rebuilt on the next draw.
     */
    public void rebuild() {
      terrainBuilt = false;
    }

    public void draw() {
      // The mesh is built lazily on the first draw and reused after that.
      if(!terrainBuilt) {
        terrainBuilt = true;
        buildTerrain();
      }
      shape(terrainShape);
      pushMatrix();      
      float autumness =tweaker.value("atumness");
      int groundColor = lerpColor(summerGround, autumnGround, autumness);
      
      grassBaseColor = lerpColor(grassBaseSummerColor,grassBaseAutumnColor,autumness);
      grassMidColor = lerpColor(grassMidSummerColor,grassMidAutumnColor,autumness);
      grassTopColor = lerpColor(grassTopSummerColor,grassTopAutumnColor,autumness);
      
      fill(groundColor);
      // Matches the offset baked into the terrain shape, so the grass and trees sit on the same
      // surface.
      translate(-cellSize * size / 2, 58, -cellSize * size / 2);
      beginShape(LINES);
     
      if(showGrass) {
        for(int x = 0; x < size - 1; x++) {
          for(int z = 0; z < size - 1; z++) { 
            float dX = x - size / 2;
            float dZ = z - size / 2;
            float centerDistance = sqrt(dX * dX + dZ * dZ);
            // Amount per axis drops from 20 at the center to 0 at size / 2.8 ≈ 10.7 cells; for
            // example 5 cells out gives 10, so 10 × 10 = 100 blades in that cell.
            float grassAmount = max(0,map(centerDistance,0,size/2.8f,20,0));
            drawItems(x,z,(int)grassAmount,cellSize * 0.2f,true);
          }
        }
      }
      
      if(!showGrass) {
        for(int x = 0; x < size - 1; x++) {
          for(int z = 0; z < size - 1; z++) { 
            // Background terrains place 2 × 2 = 4 trees per cell, shuffled by up to 0.8 of a cell.
            drawItems(x,z,2,cellSize * 0.8f,false);
          }
        }
      }
      popMatrix();
    }
 
    /**
     * Two triangles per cell, each vertex with its own normal, and the summer ground color set as
     * the shape fill.
     */
    public void buildTerrain() {
      terrainShape = createShape();
      terrainShape.translate(-cellSize * size / 2, 58, -cellSize * size / 2);
      terrainShape.beginShape(TRIANGLES);
      
      
      terrainShape.noStroke();
      terrainShape.fill(summerGround);
      
      for(int x = 0; x < size - 1; x++) {
        for(int z = 0; z < size - 1; z++) {
          drawCell(terrainShape,x,z);
        }
      }
      terrainShape.endShape();
    }

    /**
     * The cell is split along the diagonal from corner (x+1, z) to (x, z+1); the cell indices must
     * stay below size − 1 because the far corners are read.
     */
    public void drawCell(PShape terrainShape, int cellX, int cellZ) {
      float y1 = heights[cellX][cellZ];
      float y2 = heights[cellX + 1][cellZ];
      float y3 = heights[cellX][cellZ + 1];
      float y4 = heights[cellX + 1][cellZ + 1];
      
      float x1 = cellSize * cellX;
      float x2 = cellSize * (cellX + 1);
      float z1 = cellSize * cellZ;
      float z2 = cellSize * (cellZ + 1);
      drawTriangle(terrainShape, x1,y1,z1,  x2,y2,z1, x1,y3,z2 ,  cellX,cellZ,  cellX + 1, cellZ,  cellX, cellZ + 1);
      drawTriangle(terrainShape, x2,y2,z1,  x2,y4,z2, x1,y3,z2 , cellX + 1, cellZ,  cellX + 1, cellZ + 1,  cellX, cellZ + 1);
    }
    
    public void drawItems(int cellX, int cellZ, int itemAmount, float shuffle, boolean drawGrass) {
      strokeWeight(2);
      for(int x = 0; x < itemAmount; x++) {
        for(int z = 0; z < itemAmount; z++) {
          // Items sit on an evenly spaced sub-grid of the cell, for example offsets 0 and 3.5 for
          // 2 items in a 7-unit cell, before noise shifts them by up to ±shuffle.
          float dX = x * 1f / itemAmount * cellSize;
          float dZ = z * 1f / itemAmount * cellSize;
          float gX = cellX * cellSize + dX;
          float gZ = cellZ * cellSize + dZ;
          
          float tX = map(noise(gX,gZ),0,1,-shuffle,shuffle);
          float tZ = map(noise(gX + 113.35f,gZ + 142.93f),0,1,-shuffle,shuffle);

          gX += tX;
          gZ += tZ;
          
          
          float y1 = heights[cellX][cellZ];
          float y2 = heights[cellX + 1][cellZ];
          float y3 = heights[cellX][cellZ + 1];
          float y4 = heights[cellX + 1][cellZ + 1];
          

          // Height is interpolated bilinearly from the four corners using the item's grid step,
          // not its shifted position.
          float yA = map(x, 0, itemAmount, y1,y2);
          float yB = map(x, 0, itemAmount, y3, y4);            
          float yC = map(z, 0, itemAmount, yA, yB);
          
          float windSpeed = 0.25f;
          float windAmount = cellSize * 0.2f ;
          
          // Time-driven noise sway of ±0.2 cell (±1.4 for the castle hill), with the grass tip
          // swaying twice as far.
          float wX = map(noise(secondsFromStart() * windSpeed + gX * 2.437f + gZ * 2.56f),0,1,-windAmount,windAmount);
          float wZ = map(noise(secondsFromStart() * windSpeed + 9.4992f + gZ * 3.154f + gX * 4.65f),0,1,-windAmount,windAmount);
          
          if(drawGrass) {
            beginShape(LINES);
            
            stroke(grassBaseColor);
            // LINES pairs vertices, so the mid point is emitted twice to make two segments, base
            // to mid and mid to tip, each shaded along the color gradient.
            vertex(gX,yC,gZ);
            
            stroke(grassMidColor);
            vertex(gX + wX ,yC - 2,gZ + wZ);
            vertex(gX + wX ,yC - 2,gZ + wZ);
            stroke(grassTopColor);
            float tipWindIncrease = 2f; 
            vertex(gX + wX * tipWindIncrease,yC - 3,gZ + wZ * tipWindIncrease);
            endShape();
            }
            else {
              noStroke();
              // The trunk starts 0.1 below the surface and reaches 8 units up, with base radii
              // alternating 3 and 1 around 20 sides and a 0.1 top.
              start.set(gX,yC + 0.1f,gZ);
              end.set(gX,yC - 8,gZ);
              drawTree(start, end, 3, 1, 0.1f, 20);
            }
          }
        }
      }
    
    public void calculateNormal(PShape terrainShape, int x, int z) {
      // Central differences on the four neighbors give (h(x+1) − h(x−1), −2·cellSize, h(z+1) −
      // h(z−1)); flat ground yields (0, −1, 0), which is up, and border vertices use that value
      // directly.
      if(x > 0 && x < size - 1 && z > 0 && z < size - 1) {
        float yx1 = heights[x - 1][z];
        float yx2 = heights[x + 1][z];
        float yz1 = heights[x][z - 1];
        float yz2 = heights[x][z + 1];      

        tempVn.x = yx2 - yx1;
        tempVn.y = -cellSize * 2;
        tempVn.z = yz2 - yz1;
        tempVn.normalize();
        
        terrainShape.normal(tempVn.x, tempVn.y, tempVn.z);      
      } else {
        terrainShape.normal(0, -1, 0);  
      }
    }    
    
    public void drawTriangle(PShape terrainShape, 
    float xA, float yA, float zA, 
    float xB, float yB, float zB, 
    float xC, float yC, float zC,
    int cellXA, int cellZA,
    int cellXB, int cellZB,
    int cellXC, int cellZC
    ) {
        noStroke();
        
        tempV1.set(xB-xA, yB-yA, zB-zA);
        tempV2.set(xC-xA, yC-yA, zC-zA);
        
        // Each vertex gets its own grid-smoothed normal right before it, so shading blends across
        // cells.
        calculateNormal(terrainShape, cellXA, cellZA);
        terrainShape.vertex(xA,yA,zA);
        
        calculateNormal(terrainShape, cellXB, cellZB);
        terrainShape.vertex(xB,yB,zB);
        
        calculateNormal(terrainShape, cellXC, cellZC);
        terrainShape.vertex(xC,yC,zC);
    }    
  }

  PVector tempV1 = new PVector();
  PVector tempV2 = new PVector();
  /**
   * Sketch-level scratch; tempVn holds the terrain normal in calculateNormal.
   */
  PVector tempVn = new PVector();

  /**
   * Builds a castle in a 100 × 70 × 100 voxel grid by stamping solid boxes and clearing holes:
   * rubble piles first, then three walled enclosures of shrinking size with corner towers, then a
   * central tower. Each piece reseeds the shared generator from its own seed so the result is
   * repeatable, and draw hands off to Voxels.
   */
  class VoxelCastle {
    Voxels voxels;
    /**
     * randomBlock reseeds this generator for every voxel, so any value drawn after a makeWall call
     * depends on the last voxel written; results stay repeatable but change if the order of calls
     * changes.
     */
    XoroShiro random = new XoroShiro();
    
    long seed;
    
    int volumeX = 100;
    int volumeY = 70;
    int volumeZ = 100;
    
    VoxelCastle(float voxelSize, float posX, float posY, float posZ, long seed) {
      voxels = new Voxels(voxelSize, volumeX, volumeY, volumeZ);
      
      voxels.position.x += posX;
      voxels.position.y += posY;
      voxels.position.z += posZ;
      
      this.seed = seed;
      
      random.setSeed(seed);
      
      generateCastle(42);
    }
    
    public void draw() {
      voxels.draw();
    }
    
    
    public void generateCastle(long seed) {
      random.setSeed(seed);      
      // Between 5 and 20 piles, each centered 30–70 in x and z, with a spread of 3–7 and 10–700
      // blocks.
      int rubblePiles = random.nextInt(5,20);
      
      for(int i = 0; i < rubblePiles; i++) {
        generateRubble(random.nextInt(30,volumeX - 30), random.nextInt(30,volumeX - 30), random.nextInt(3,7), random.nextInt(10,700), seed + i + 11);
      }

      int baseY = 20;
      
      int castleNum = 3;
     
      for(int i = 0; i < castleNum; i++) {
        // For i = 0, 1, 2: relCenter is 0, 0.5, 1; base size is 60, 40, 20; minimum tower levels
        // are 1, 2, 3; and the center spreads with a standard deviation of 12, 8, 4 around the
        // middle.
        float relCenter = map(i, 0,castleNum - 1, 0,1);
        float baseSize = map(i, 0,castleNum - 1, volumeX * 0.6f,volumeX * 0.2f); 
        
        int minLevels = (int)map(relCenter, 0,1, 1,3);
        
        generateWalls(
        (int)random.nextGaussianFloat(volumeX / 2, baseSize * 0.2f), baseY,
        (int)random.nextGaussianFloat(volumeZ / 2, baseSize * 0.2f), 
        (int)random.nextGaussianFloat(baseSize,baseSize * 0.2f), (int)random.nextGaussianFloat(baseSize,baseSize * 0.2f), random.nextInt(i * 2, 3 + i * 4), random.nextInt(4,6), random.nextInt(4,10), minLevels, random.nextInt(minLevels + i, minLevels + i + i), baseY, seed + 17 * i);
      }
      
      // Central tower: 12 × 12, four levels of 10, overhang 3, window chance 0.8, foundation depth
      // 20; its roof starts at 20 + 4 × 10 = 60.
      generateTower(volumeX / 2, baseY, volumeZ / 2, 12, 12, 10, 4, 3, 0.8f, baseY, seed + 71);        
    }
   
    public void generateWalls(int centerX, int baseY, int centerZ, int sizeX, int sizeZ, int wallHeight, int wallWidth, int towerDiam, int towerMinLevels, int towerMaxLevels, int foundationDepth, long seed) {
      // Four corner towers with levels 8 high, overhang 2 and window chance 0.5, then four
      // one-level wall slabs along the sides with no windows or overhang.
      random.setSeed(seed);
      float windowProb = 0.5f;
      
      generateTower(centerX - sizeX / 2, baseY, centerZ - sizeZ / 2, towerDiam,towerDiam,8 ,random.nextInt(towerMinLevels,towerMaxLevels), 2, windowProb, foundationDepth,seed + 1);
      generateTower(centerX + sizeX / 2, baseY, centerZ - sizeZ / 2, towerDiam,towerDiam,8 , random.nextInt(towerMinLevels,towerMaxLevels), 2, windowProb, foundationDepth,seed + 2);
      generateTower(centerX - sizeX / 2, baseY, centerZ + sizeZ / 2, towerDiam,towerDiam,8 , random.nextInt(towerMinLevels,towerMaxLevels), 2, windowProb, foundationDepth,seed + 3);
      generateTower(centerX + sizeX / 2, baseY, centerZ + sizeZ / 2, towerDiam,towerDiam,8 , random.nextInt(towerMinLevels,towerMaxLevels), 2, windowProb, foundationDepth,seed + 4);
      
      int wallsOverhang = 0;
      generateTower(centerX + sizeX / 2, baseY, centerZ, wallWidth,      sizeZ, wallHeight,1, wallsOverhang, 0, foundationDepth,seed + 7);
      generateTower(centerX - sizeX / 2, baseY, centerZ, wallWidth,      sizeZ, wallHeight,1, wallsOverhang, 0, foundationDepth,seed + 8);
      generateTower(centerX, baseY, centerZ - sizeZ / 2, sizeX, wallWidth, wallHeight,      1 , wallsOverhang, 0, foundationDepth,seed + 9);
      generateTower(centerX, baseY, centerZ + sizeZ / 2, sizeX, wallWidth, wallHeight,      1 , wallsOverhang, 0, foundationDepth,seed + 11);
    }
    
    public void generateTower(int centerX, int baseY, int centerZ, int sizeX, int sizeZ, int levelHeight, int levels, int overhang, float windowProb, int foundationDepth, long seed) {
      
      // Stacks rooms, each reseeded by level, so the levels differ from one another yet repeat
      // across runs.
      for(int level = 0; level < levels; level++) {
        generateRoom(centerX, baseY + level * levelHeight, centerZ,sizeX, levelHeight, sizeZ, windowProb, seed + level * 31);
      }
      
      int roofBase = baseY + levels * levelHeight;
      
      // The roof slab is widened by the overhang on both sides: 12 + 2 × 3 = 18 for the central
      // tower.
      int upperWidthX = sizeX + overhang * 2;
      int upperWidthZ = sizeZ + overhang * 2;
      
      makeWall(centerX, roofBase, centerZ, upperWidthX, 1, upperWidthZ, false);
      
      generateCrenellations(centerX, roofBase + 1, centerZ - upperWidthZ / 2, upperWidthX, false, 2, 2, 0, 2);        
      generateCrenellations(centerX, roofBase + 1, centerZ + upperWidthZ / 2, upperWidthX, false, 2, 2, 0, 2);
      
      generateCrenellations(centerX - upperWidthX / 2, roofBase + 1, centerZ, upperWidthZ, true, 2, 2, 0, 2);
      generateCrenellations(centerX + upperWidthX / 2, roofBase + 1, centerZ, upperWidthZ, true, 2, 2, 0, 2);
      
      // Make foundation.
      generateRoom(centerX, baseY - foundationDepth - 1, centerZ,sizeX, foundationDepth, sizeZ, 0, seed * 12);
    }
    
    

    // Generate rubble pile
    public void generateRubble(int centerX, int centerZ, float radius, int count, long seed ) {
      // Each block drops from the top of the grid until the voxel beneath is solid or y reaches 0;
      // positions outside the grid read as empty and are then ignored by set.
      random.setSeed(seed);
     
      for(int i = 0; i < count; i++) {
        int x = (int)random.nextGaussianFloat(centerX, radius);
        int z = (int)random.nextGaussianFloat(centerZ, radius);
        
        int y = voxels.countY - 1;
        while(y > 0 && voxels.get(x, y - 1, z) == voxels.VOID) {
          y--;
        }
        
        voxels.set(x,y,z, randomBlock(x,y,z));
      }
    }
    
    
    public void generateCrenellations(int centerX, int baseY, int centerZ, int length, boolean alongX, int baseHeight, int topHeight, int gapRadius, int topLen) {
      int sizeX = 1;
      int sizeZ = 1;
     
      if(alongX) {
        sizeZ = length;
      }     else {
        sizeX = length;
      }
      
      // The wall covers baseHeight + topHeight − 1 layers (3 with the defaults); when alongX is
      // true it extends along z, otherwise along x.
      makeWall(centerX, baseY, centerZ, sizeX, baseHeight + topHeight - 1, sizeZ, false);
      
      int baseX = centerX - sizeX / 2;
      int baseZ = centerZ - sizeZ / 2;
      
      // The notch period is gapRadius × 2 + 1 + topLen = 3 with the defaults, so for length 18
      // single-voxel notches fall at offsets 1, 4, 7, 10, 13 and 16.
      for(int p = 0; p < length; p += gapRadius * 2 + 1 + topLen) {
        int c = p + (gapRadius * 2 + 1 + topLen) / 2;
        
        int x = baseX;
        int z = baseZ;
        if(alongX) {
          z += c;
        } else {
          x += c;
        }        
        int gr = gapRadius;            
        
        voxels.clearVolume(x - gr, baseY + baseHeight, z - gr, x + gr, baseY + baseHeight + topHeight - 1, z + gr);
      }
    }
    
    // Generate box with a hole, with floor
    public void generateRoom(int centerX, int baseY, int centerZ, int sizeX, int sizeY, int sizeZ, float windowProb, long seed) {
      // Four side walls, each rolling for a window, then a floor and a top slab; the inside is
      // then filled with DARKNESS, which is non-empty, so room interiors count as solid and draw
      // black through the windows.
      random.setSeed(seed);
      
      int x1 = centerX - sizeX / 2;      
      int x2 = centerX + sizeX / 2;
      
      int z1 = centerZ - sizeZ / 2;      
      int z2 = centerZ + sizeZ / 2;
      
      
      makeWall(x1, baseY, centerZ, 1, sizeY, sizeZ, random.nextBoolean(windowProb));
      makeWall(x2, baseY, centerZ, 1, sizeY, sizeZ, random.nextBoolean(windowProb));      
      makeWall(centerX, baseY, z1, sizeX, sizeY, 1, random.nextBoolean(windowProb));
      makeWall(centerX, baseY, z2, sizeX, sizeY, 1, random.nextBoolean(windowProb));                  
      
      makeWall(centerX, baseY, centerZ, sizeX, 1, sizeZ, false); // Floor
      makeWall(centerX, baseY + sizeY, centerZ, sizeX, 1, sizeZ, false); // top
      
      // Clear out room volume.
      voxels.setVolume(x1 + 1, baseY + 1, z1 + 1,   x2 - 1, baseY + sizeY - 1, z2 - 1, voxels.DARKNESS);
    }
    
    // Box with a window hole.    
    public void makeWall(int centerX, int baseY, int centerZ, int sizeX, int sizeY, int sizeZ, boolean cutWindow) {
      // The x and z ranges are inclusive, so an even size gives size + 1 voxels (12 gives 13) and
      // size 1 gives 1; y is exclusive and gives exactly sizeY layers.
      int x1 = centerX - sizeX / 2;      
      int x2 = centerX + sizeX / 2;
      
      for(int x = x1; x <= x2; x++) {
        for(int y = baseY; y < baseY + sizeY; y++) {
          for(int z = centerZ - sizeZ / 2; z <= centerZ + sizeZ / 2; z++) {
            voxels.set(x,y,z, randomBlock(x,y,z));
          }        
        }  
      }
     
      if(cutWindow) {
        int windowRad = 1;
        int windowBase = 2;
        int windowHeight = 5;
        
        // The window is 3 voxels wide in both x and z, so it cuts through a 1-thick wall on either
        // axis; it starts 2 above the base and is up to 5 tall, clipped at the wall top.
        voxels.clearVolume(centerX - windowRad, baseY + windowBase, centerZ - windowRad,
          centerX + windowRad, min(baseY + windowBase + windowHeight - 1, baseY + sizeY - 1), centerZ + windowRad);
      }
    }
    
    // Get random block based on position in world.
    public int randomBlock(int x, int y, int z) {
      // Seeding from the position makes the block type a pure function of (x, y, z).
      random.setSeed(x, new long[] { y, z });
      
      // Granite shade rises with height from type 2 at y 0 to 50 at the top, plus Gaussian noise
      // with deviation 3, then is clamped; y 35 lands near 26.
      int posBased = (int)(map(y, 0,voxels.countY, voxels.GRANITE_FIRST, voxels.GRANITE_LAST) + random.nextGaussianFloat(0, 3));
      if(posBased < voxels.GRANITE_FIRST) posBased = voxels.GRANITE_FIRST;
      if(posBased > voxels.GRANITE_LAST) posBased = voxels.GRANITE_LAST;
      
      return posBased;
    }
    
    // Get vector to closest wall, if a wall is found nearby.
    public boolean getCastleDistance(PVector position, PVector vectorToClosestWall) {
      // Forwards to the voxel search, which fills the vector from position to the nearest solid
      // voxel center.
      return voxels.getClosestBlock(position, vectorToClosestWall);
    }
  }
  // Simple voxel renderer.
  class Voxels {
    /**
     * Byte-per-voxel grid with bounds-checked access and a palette indexed by type; the triangle
     * mesh is rebuilt lazily from the grid when redraw is requested.
     */
    int countX;
    int countY;
    int countZ;
    
    // Grid, x -> y -> z
    byte[][][] voxels;

    // Colors for first few voxel types.
    int[] blockColors;
    
    /**
     * Type codes: 0 is empty, 1 is the dark interior fill, and 2–50 are granite shades.
     */
    int VOID = 0;
    int DARKNESS = 1;    
    int GRANITE_FIRST = 2;
    int GRANITE_LAST = 50;

    float voxelSize = 0.25f;
    PVector position = new PVector();

    /**
     * After the first draw, later voxel edits do not show until redraw() is called.
     */
    private boolean redrawNeeded = true;
    private PShape shape;
    
    private PVector tempCenter = new PVector();
      
    /**
     * Bytes are signed in Java; masking turns −128…127 into 0…255 so each type indexes the
     * 256-entry palette.
     */
    private int byteToUnsignedMask = (0xFF);

    private XoroShiro random = new XoroShiro(1234);

    
    Voxels(float voxelSize, int countX, int countY, int countZ) {
      this.voxelSize = voxelSize;
      this.countX = countX;
      this.countY = countY;      
      this.countZ = countZ;
      blockColors = new int[256];
      
      initBlockColors();
      
      // Centers the grid on the origin in x and z, using countX for both, while y starts at 0.
      position.set(-countX * voxelSize / 2, 0, -countX * voxelSize / 2);      
      voxels = new byte[countX][countY][countZ];
    }
    
    
    /**
     * Out-of-range writes are silently dropped, and types are cast to byte, so values over 255
     * wrap.
     */
    public void set(int x, int y, int z, int type) {
      if(x >= 0 && x < countX &&  y >= 0 && y < countY &&  z >= 0 && z < countZ)
        voxels[x][y][z] = (byte)type;
    }
    
    public int get(int x, int y, int z) {
      if(x >= 0 && x < countX &&  y >= 0 && y < countY &&  z >= 0 && z < countZ)
        return voxels[x][y][z] & byteToUnsignedMask;
      else
        return VOID;
    }    
    
    public boolean isSolid(int x, int y, int z) {      
      if(get(x, y, z) != VOID)
        return true;
      else 
        return false;
    }
    
    public void clearVolume(int x1, int y1, int z1, int x2, int y2, int z2) {
      setVolume(x1, y1, z1,   x2, y2, z2, VOID);
    }
    
    public void setVolume(int x1, int y1, int z1, int x2, int y2, int z2, int type) {
      // Both corners are inclusive, for example 0..2 covers 3 per axis; if a max is below its min,
      // nothing is written.
      for(int x = x1; x <= x2; x++) {
        for(int y = y1; y <= y2; y++) {
          for(int z = z1; z <= z2; z++) {
            set(x,y,z, type);
          }
        }
      }
    }
    
    public void clear(int x, int y, int z) {
      set(x,y,z,VOID);
    }

    public void initBlockColors() {
      // 8 × 8 × 4 = 256 entries fill the palette exactly; entry 1 and entries 2–50 are then
      // overwritten.
      int hueCount = 8;
      int satCount = 8;
      int lumCount = 4;      
      
      int colorIndex = 0;
      for(int sat = 0; sat < satCount; sat++) {
        for(int lum = 0; lum < lumCount; lum++) {
          for(int hue = 0; hue < hueCount; hue++) {
            blockColors[colorIndex++] = color((hue + 1) * 100 / hueCount, map((sat + 1) * 100 / satCount, 0, 100, 0, 10), map((lum + 1) * 100 / lumCount, 0, 100, 40, 60));
          }
        }
      }
      blockColors[DARKNESS] = color(0,0,0); 
      
      // Granite      
      for(int i = GRANITE_FIRST; i <= GRANITE_LAST; i++) {
        // Worked for type 26: p = 0.5, giving hue 40, saturation 25 and brightness 55 before
        // Gaussian jitter with deviation 5.
        float p = map(i, GRANITE_FIRST, GRANITE_LAST, 0,1);
        blockColors[i] = color(map(p, 0,1, 70,10) + random.nextGaussianFloat(0, 5),
          map(p, 0,1, 30,20) + random.nextGaussianFloat(0, 5),
          map(p, 0,1, 40,70) + random.nextGaussianFloat(0, 5));
        
      }
    }
    
    
    public void toWorldPos(int x, int y, int z, PVector out) {
      // Returns the voxel center: with voxel size 0.9 and position.x −55, x index 0 lies at
      // −54.55.
      out.x = (x + 0.5f) * voxelSize + position.x;
      // y is negated as in buildShape, so the position is where the voxel is drawn.
      out.y = -((y + 0.5f) * voxelSize + position.y);
      out.z = (z + 0.5f) * voxelSize + position.z;      
    }
    
    private void setVectorToBlock(int x, int y, int z, PVector pos, PVector deltaOut) {
      // Gives the vector from pos to the voxel center, written into deltaOut.
      toWorldPos(x,y,z, deltaOut);
      deltaOut.sub(pos);
    }
    
    private PVector tempDelta = new PVector();
    
    // Get vector to closest wall, if a wall is found nearby.
    public boolean getClosestBlock(PVector pos, PVector vectorToClosestWall) {
      // Inverts toWorldPos, with y negated as in buildShape; the int cast truncates toward zero,
      // so points slightly below the grid corner map to index 0 instead of −1.
      int voxelX = (int) ((pos.x - position.x) / voxelSize);
      int voxelY = (int) ((-pos.y - position.y) / voxelSize);
      int voxelZ = (int) ((pos.z - position.z) / voxelSize);

      if(isSolid(voxelX, voxelY, voxelZ)) {
        setVectorToBlock(voxelX, voxelY, voxelZ, pos, vectorToClosestWall);
        return true;
      }
      
      // Find nearest block.
      // Search one ring at a time.
      int searchRadius = 8;
      // Cubes of radius 1–7 are scanned in order, returning the nearest solid voxel in the first
      // cube that holds one; if none is found, 27 + 125 + … + 3375 = 8127 cells are tested.
      for(int i = 1; i < searchRadius; i++) {
        // Track if we have a solid block candidate within this ring
        float closestDistSquared = -1;
        boolean foundClosestDist = false;

        // Search the ring centered on voxelX, voxelY, voxelZ, with radius i
        for(int x = voxelX - i; x <= voxelX + i; x++) {
          for(int y = voxelY - i; y <= voxelY + i; y++) {
            for(int z = voxelZ - i; z <= voxelZ + i; z++) {
              if(isSolid(x, y, z)) {
                // Solid block, get distance.
                setVectorToBlock(x, y, z, pos, tempDelta);
                float distSquared = tempDelta.magSq();
                if(!foundClosestDist || distSquared < closestDistSquared) {
                  // New closest spot.
                  foundClosestDist = true;
                  closestDistSquared = distSquared;
                  vectorToClosestWall.set(tempDelta);
                }
              } // Solid block check        
            } // z
          } // y
        } // x
        
        // Stops at the first radius that found anything, so the search never widens past a hit.
        if(foundClosestDist) {          
          return true;
        }
      } // radius loop
      
      return false;
    }

    public void redraw() {
      redrawNeeded = true;
    }

    public void draw() {
      if(redrawNeeded) {
        buildShape();
        redrawNeeded = false;
      }

      shape(shape);
    }

    /**
     * Every non-VOID voxel, including the DARKNESS fill, adds six faces (12 triangles), with y
     * negated so that higher indices draw higher on screen.
     */
    private void buildShape() {
      shape = createShape();

      shape.beginShape(TRIANGLES);

      float xPos = 0;
      float yPos = 0;
      float zPos = 0;
      for(int z = 0; z < countZ; z++) {
        zPos = z * voxelSize;
        for(int y = 0; y < countY; y++) {
          yPos = y * voxelSize;
          for(int x = 0; x < countX; x++) { 
            xPos = x * voxelSize;

            int voxelType = voxels[x][y][z] & byteToUnsignedMask;
            if(voxelType != VOID) {
              tempCenter.set(xPos + voxelSize * 0.5f + position.x, 
              -(yPos + voxelSize * 0.5f + position.y), 
              zPos + voxelSize * 0.5f + position.z);

              drawBlock(tempCenter, blockColors[voxelType]);
            }
          }
        }
      }

      shape.endShape();
    }

    private PVector tC = new PVector();
    private PVector tU = new PVector();
    private PVector tV = new PVector();
    private PVector unitX = new PVector(1,0,0);
    private PVector unitY = new PVector(0,1,0);
    private PVector unitZ = new PVector(0,0,1);

    /**
     * Offsets half a voxel along each axis in both directions and draws a face spanned by the
     * other two axes; the u/v order and flip set the vertex order, which makeShapeTriangle turns
     * into the face normal.
     */
    private void drawBlock(PVector center, int c) { 
      shape.fill(c);

      addScaled(tC.set(center), unitX, voxelSize * 0.5f);
      drawFace(tC, unitY, unitZ, false);

      addScaled(tC.set(center), unitX, -voxelSize * 0.5f);
      drawFace(tC, unitZ, unitY, true);

      addScaled(tC.set(center), unitY, voxelSize * 0.5f);
      drawFace(tC, unitX, unitZ, false);

      addScaled(tC.set(center), unitY, -voxelSize * 0.5f);
      drawFace(tC, unitZ, unitX, true);

      addScaled(tC.set(center), unitZ, voxelSize * 0.5f);
      drawFace(tC, unitY, unitX, false);

      addScaled(tC.set(center), unitZ, -voxelSize * 0.5f);
      drawFace(tC, unitX, unitY, true);
    }

    private PVector tempA = new PVector();
    private PVector tempB = new PVector();
    private PVector tempC = new PVector();
    private PVector tempD = new PVector();

    private void drawFace(PVector center, PVector u, PVector v, boolean flip) {
      tempA.set(center);
      tempB.set(center);
      tempC.set(center);
      tempD.set(center);

      // Corners are A (−u, −v), B (+u, −v), C (+u, +v) and D (−u, +v), each half a voxel out; flip
      // reverses the order and so reverses the computed normal.
      addScaled(tempA, u, -voxelSize * 0.5f);
      addScaled(tempA, v, -voxelSize * 0.5f);

      addScaled(tempB, u, voxelSize * 0.5f);
      addScaled(tempB, v, -voxelSize * 0.5f);

      addScaled(tempC, u, voxelSize * 0.5f);
      addScaled(tempC, v, voxelSize * 0.5f);

      addScaled(tempD, u, -voxelSize * 0.5f);
      addScaled(tempD, v, voxelSize * 0.5f);

      if(flip)
        makeShapeRectangle(shape, tempA, tempB, tempC, tempD);
      else 
      makeShapeRectangle(shape, tempD, tempC, tempB, tempA);
    }
  }
  /**
   * Integer triple with value-based equality, usable as a HashMap key; it must not be changed
   * while stored, because its hash depends on its fields.
   */
  class Int3 {
    int x = 0;
    int y = 0;
    int z = 0;
  
    Int3() {
      this(0);
    }
    
    Int3(int value) {
      this(value, value, value);
    }
    
    Int3(int x, int y, int z) {
      set(x,y,z);    
    }
    
    Int3(PVector v) {
      // Rounds each component with round(), so 1.5 → 2 and −1.5 → −1.
      this(round(v.x), round(v.y),round(v.z));
    }
    
    Int3(Int3 i) {
      this(i.x, i.y, i.z);
    }
    
    public void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }
    
    public void set(Int3 i) {
      set(i.x, i.y, i.z);
    }
    
    public int hashCode() {
      // For example (1, 2, 3) hashes to ((31 + 2) × 31 + 3) × 31 = 31806.
      return ((x * 31 + y) * 31 + z) * 31;
    }  
    
    public boolean equals(Object other) {
      if (this == other)
        return true;
      
      if (other == null)
        return false;
      
      // Compares exact classes, so an instance of a subclass never equals an Int3.
      if (getClass() != other.getClass())
        return false;    
      
      Int3 otherInt3 = (Int3)other;
      if(x == otherInt3.x && y == otherInt3.y && z == otherInt3.z)
        return true;      
      else 
        return false;
    }
  
  }
  private PVector tempScaled = new PVector();

  public void addScaled(PVector v, PVector v2, float scale) {
    // Adds v2 × scale to v in place through a shared scratch vector, leaving v2 unchanged.
    tempScaled.set(v2);
    tempScaled.mult(scale);
    v.add(tempScaled);
  }

  public void vertex(PVector v) {
    vertex(v.x, v.y, v.z);
  }


  public float secondsFromStart() {
    // All ages, growth, wind and leaf scattering use this timeline clock rather than the wall
    // clock.
    return (float)tweaker.getTime().getCurrentStepElapsedSeconds();
  }

  public float secondsSince(float timeSeconds){
    // Comes out negative if the timeline has moved back before the stamped time.
    return secondsFromStart() - timeSeconds;
  }


  /**
   * Scratch shared by drawCylinder and drawTree; t is also changed by them and keeps that change
   * for later calls.
   */
  private PVector u = new PVector();
  private PVector v = new PVector();
  private PVector t = new PVector(1,0,0);
  private PVector tempR1 = new PVector();
  private PVector tempR2 = new PVector();
  private PVector dcTempNorm = new PVector();
  private PVector tempDir = new PVector();

  public void drawCylinder(PVector startpos,  PVector endpos, float bottomwidth, float topwidth, int sides) {
    // Uses a fixed up axis of (0, −1, 0) for the cylinder frame.
    tempDir.set(0,-1,0);
    drawCylinder(tempDir, startpos, endpos, bottomwidth, topwidth, sides);
  }

  public void drawCylinder(PVector direction, PVector startpos,  PVector endpos, float bottomwidth, float topwidth, int sides) {
    // Get two vectors perpendicular to the cylinder's axis.

    // Degenerate case; direction is parallel to t
    if(direction.equals(t)) {
      t.set(0,0,1);
    }

    // u = t × direction and v = u × direction give two axes perpendicular to the direction,
    // normalized below; if direction equals t exactly, t first switches to (0, 0, 1).
    t.cross(direction, u);
    u.cross(direction, v);
    u.normalize();
    v.normalize();

    float angle = 0;
    float angleIncrement = TWO_PI/sides;

    beginShape(QUAD_STRIP);
    // sides + 1 pairs, with the last pair repeating angle 2π, close the strip; 5 sides emit 12
    // vertices.
    for(int i=0;i<sides+1;i++) {

      dcTempNorm.set(0,0,0);
      addScaled(dcTempNorm, u, cos(angle));
      addScaled(dcTempNorm, v, sin(angle));

      // Each radial pair gets the outward unit normal at its angle.
      normal(dcTempNorm.x, dcTempNorm.y, dcTempNorm.z);

      tempR1.set(startpos);
      addScaled(tempR1, u, cos(angle)*bottomwidth);
      addScaled(tempR1, v, sin(angle)*bottomwidth);
      vertex(tempR1);

      tempR2.set(endpos);
      addScaled(tempR2, u, cos(angle)*topwidth);
      addScaled(tempR2, v, sin(angle)*topwidth);
      vertex(tempR2);
      angle += angleIncrement;

    }
    endShape();
  }



  /**
   * Uses a fixed up axis of (0, −1, 0) for the tree frame.
   */
  public void drawTree(PVector startpos,  PVector endpos, float bottomwidth,float bottomwidth2, float topwidth, int sides) {
    tempDir.set(0,-1,0);
    drawTree(tempDir, startpos, endpos, bottomwidth, bottomwidth2, topwidth, sides);
  }


  public void drawTree(PVector direction, PVector startpos,  PVector endpos, float bottomwidth,float bottomwidth2, float topwidth, int sides) {
    // Get two vectors perpendicular to the cylinder's axis.

    // Degenerate case; direction is parallel to t
    if(direction.equals(t)) {
      t.set(0,0,1);
    }

    t.cross(direction, u);
    u.cross(direction, v);
    u.normalize();
    v.normalize();

    float angle = 0;
    float angleIncrement = TWO_PI/sides;

    beginShape(QUAD_STRIP);
    // Sets a fixed trunk color, replacing the caller's fill.
    fill(29, 50, 55);
    for(int i=0;i<sides+1;i++) {

      dcTempNorm.set(0,0,0);

      addScaled(dcTempNorm, u, cos(angle));
      addScaled(dcTempNorm, v, sin(angle));

      normal(dcTempNorm.x, dcTempNorm.y, dcTempNorm.z);

      tempR1.set(startpos);
      // Even vertices use bottomwidth2 and odd ones bottomwidth, so with radii 3 and 1 the base
      // becomes a star while all top vertices share topwidth.
      if( i % 2 == 0){
        addScaled(tempR1, u, cos(angle) * bottomwidth2);
        addScaled(tempR1, v, sin(angle) * bottomwidth2);
        vertex(tempR1.x, tempR1.y, tempR1.z);
      }
      else{
      addScaled(tempR1, u, cos(angle) * bottomwidth );
      addScaled(tempR1, v, sin(angle) * bottomwidth );
      vertex(tempR1.x, tempR1.y, tempR1.z);
      }

      tempR2.set(endpos);
      addScaled(tempR2, u, cos(angle) * topwidth);
      addScaled(tempR2, v, sin(angle) * topwidth);
      vertex(tempR2.x, tempR2.y, tempR2.z);
      angle += angleIncrement;
    }
    endShape();
  }
  public void makeRectangle(PVector a, PVector b, PVector c, PVector d) {
    // Splits the quad into (a, b, d) and (b, c, d), which keep the same winding; the caller must
    // be inside beginShape(TRIANGLES).
    makeTriangle(a, b, d);
    makeTriangle(b, c, d);
  }

  private PVector mtTempNormal = new PVector();
  private PVector mtTempAB = new PVector();
  private PVector mtTempAC = new PVector();

  public void makeTriangle(PVector a, PVector b, PVector c) {
    // One flat normal from (b − a) × (c − a); it shares scratch vectors with makeShapeTriangle.
    mtTempAB.set(b).sub(a);
    mtTempAC.set(c).sub(a);
    mtTempAB.cross(mtTempAC, mtTempNormal);
    mtTempNormal.normalize();
    normal(mtTempNormal.x, mtTempNormal.y, mtTempNormal.z);
    vertex(a.x, a.y, a.z);
    vertex(b.x, b.y, b.z);
    vertex(c.x, c.y, c.z);
  }
  public void makeShapeRectangle(PShape shape, PVector a, PVector b, PVector c, PVector d) {
    // Same split as makeRectangle, but written into the given PShape.
    makeShapeTriangle(shape, a, b, d);
    makeShapeTriangle(shape, b, c, d);
  }

  public void makeShapeTriangle(PShape shape, PVector a, PVector b, PVector c) {
    mtTempAB.set(b).sub(a);
    mtTempAC.set(c).sub(a);
    mtTempAB.cross(mtTempAC, mtTempNormal);
    mtTempNormal.normalize();
    shape.normal(mtTempNormal.x, mtTempNormal.y, mtTempNormal.z);
    shape.vertex(a.x, a.y, a.z);
    shape.vertex(b.x, b.y, b.z);
    shape.vertex(c.x, c.y, c.z);
  }  
  
  public void settings() {
    // The renderer must be chosen in settings; P3D provides the depth test, lights and 3D PShapes
    // used throughout.
    fullScreen(P3D);
  }
  
  
  static public void main(String[] passedArgs) {
    // Runs the sketch by its class name, with any command-line arguments appended after it.
    String[] appletArgs = new String[] { "castleIvy" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
