package Heroes2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import sony20.ByteReader;
import sony20.Display2;
import sony20.Settings;

/**
 * The game's canvas: creates and joins the parts, runs a tick of them every frame and paints the
 * map, then the message box, then the transition. Save and Load send the map and the camera
 * position to the save server.
 */
public final class GameCanvas extends ByteReader implements Runnable, CommandListener
{
    /** Counts ticks; its low bits drive tile animation and the menu's bob. */
    static int frameBits;
    /** The centre of the marker cell that drawMap last drew. */
    static int markerX;
    static int markerY;
    static ActScript renderer;
    /** The sprite drawn on marker cells. */
    static SpriteFrame menu;
    static ImageBank images;

    // Acts of ACT5.bin: bank bits 4 << 7, then the action.
    static final int HERO_ACT = 0x201;
    static final int UNIT_ACT = 0x202;
    static final int MENU_ACT = 0x203;
    static final int CAMERA_STEP = 4;

    final Display2 display;
    final Settings settings = new Settings();
    final MessageBox messageBox = new MessageBox();
    final GameData gameData = new GameData();
    final TileTransition transition = new TileTransition();
    final EntityState[] heroes = { new EntityState() };
    final Unit[] units = { new Unit() };
    int cameraX;
    int cameraY;
    volatile boolean running;

    final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    final Command loadCommand = new Command("Load", Command.SCREEN, 2);
    final HttpSaveClient saveClient = new HttpSaveClient();
    static final String USER_ID = "player";

    GameCanvas()
    {
        display = new Display2(getWidth(), getHeight());
        images = new ImageBank(display);
        renderer = new ActScript();
        renderer.reader = this;
        messageBox.init(display, images, settings, this, renderer, gameData);
        gameData.load(this, messageBox);
        GameMap.initialize(this, images, heroes, display, units);
        transition.bind(display, images);
        GameMap.loadMap(1);

        EntityState hero = heroes[0];
        hero.shape.actId = HERO_ACT;
        hero.effectFlags = 2;
        GameMap.setLayer1(7, 8, 1);
        units[0].frame = new SpriteFrame();
        units[0].frame.actId = UNIT_ACT;
        GameMap.setLayer3(9, 7, 1);
        menu = new SpriteFrame();
        menu.actId = MENU_ACT;
        GameMap.setLayer2(8, 10, 8);
        // The view opens on the middle of the map.
        cameraX = 4 * GameMap.tileWidth;
        cameraY = 6 * GameMap.tileHeight;
        GameMap.updateCamera(cameraX, cameraY);

        transition.setMode(1);
        messageBox.openMessage(1, 0, Display2.screenHeight - 80, 0, 0, 0, 216, 72, 0L, 0x0a);

        addCommand(saveCommand);
        addCommand(loadCommand);
        setCommandListener(this);
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            tick();
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    final void tick()
    {
        Settings.ticks++;
        frameBits++;
        renderer.runAct(heroes[0].shape, heroes[0]);
        renderer.runActNoActor(units[0].frame);
        messageBox.update();
        transition.update();
        if (messageBox.isClosed())
        {
            if (isKeyDown(66))
                cameraX -= CAMERA_STEP;
            if (isKeyDown(69))
                cameraX += CAMERA_STEP;
            if (isKeyDown(65))
                cameraY -= CAMERA_STEP;
            if (isKeyDown(70))
                cameraY += CAMERA_STEP;
            GameMap.updateCamera(cameraX, cameraY);
        }
        repaint();
        serviceRepaints();
        for (int id = 0; id < keysHit.length; id++)
            keysHit[id] = false;
    }

    protected void paint(Graphics g)
    {
        display.graphics = g;
        display.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight, 0);
        GameMap.drawMap(0, 0, true);
        messageBox.draw();
        transition.draw();
    }

    /** Draws a SpriteFrame as the message box draws its portrait; drawFlags 0x20 skips it. */
    static void drawSprite(SpriteFrame frame, int x, int y, int anchor, int transform)
    {
        if ((frame.drawFlags & 0x20) != 0)
            return;
        // An anchor that names only a horizontal edge is taken at the top, as 0 is the top left.
        if (anchor != 0 && (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) == 0)
            anchor |= Graphics.TOP;
        x += frame.offsetX;
        y += frame.offsetY;
        if (frame.imageId > 1000)
            images.drawSprite(frame.imageId - 1000, frame.width, x, y, transform);
        else if ((frame.drawFlags & 8) != 0)
            images.drawRegion(frame.imageId, frame.clipX, frame.clipY, frame.height, frame.clipHeight, x, y, anchor, transform);
        else if ((frame.drawFlags & 2) == 0)
            images.drawFrame(frame.imageId, frame.width, frame.height, frame.clipHeight, x, y, anchor, transform);
        else
            images.drawRegion(frame.imageId, 0, frame.width * frame.clipHeight, frame.height, frame.clipHeight, x, y, anchor, transform);
    }

    static void drawSpriteAt(SpriteFrame frame, int x, int y)
    {
        drawSprite(frame, x, y, 0, frame.transform);
    }

    public void commandAction(final Command command, Displayable displayable)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (command == saveCommand)
                        System.out.println("save: " + save());
                    else
                        System.out.println("load: " + load());
                }
                catch (Exception e)
                {
                    System.out.println("save server: " + e);
                }
            }
        }).start();
    }

    /** Sends the map and the camera position; returns the client's result code. */
    final int save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(GameMap.mapId);
        out.writeInt(cameraX);
        out.writeInt(cameraY);
        int result = saveClient.connect(USER_ID);
        if (result == 0)
        {
            result = saveClient.send(bytes.toByteArray(), new byte[0]);
            saveClient.disconnect();
        }
        return result;
    }

    /** Fetches the saved state and puts the map and the view back; returns the client's result code. */
    final int load() throws Exception
    {
        byte[] buffer = new byte[12];
        int result = saveClient.connect(USER_ID);
        if (result == 0)
        {
            result = saveClient.receive(buffer, new byte[0]);
            saveClient.disconnect();
            if (result == buffer.length)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
                GameMap.loadMap(in.readInt());
                cameraX = in.readInt();
                cameraY = in.readInt();
                GameMap.updateCamera(cameraX, cameraY);
            }
        }
        return result;
    }
}
