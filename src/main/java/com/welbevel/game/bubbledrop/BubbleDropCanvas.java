/*
 * Runs a whole MIDP game screen as a single Canvas whose integer modePlay chooses what paint draws
 * and which key handler runs: 0 main menu, 1 mode picker or board, 2 options, 3 help, 4 score and
 * saved-game tables, 7 game-over menu drawn over the board. Keys pass through keyPressed, which
 * maps codes to actions and hands them to the handler for the current mode; handlers change the
 * board held in cellData, the tool state in menuTool and the settings in model, then ask for a
 * repaint. Settings, trial dates, score tables and one suspended game are kept as keys in one
 * record through KeyValueStore: load_settings reads them and save_settings writes them. Images
 * load once on a background thread started from the first paint, and most menu handlers ignore
 * keys until that finishes. Boards are built from a seed, and the count of random draws is saved,
 * so a game can be replayed or resumed.
 */
package com.welbevel.game.bubbledrop;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/** The main game canvas: menus, options, hi-scores, gameplay screen and key handling. */
final class BubbleDropCanvas extends Canvas implements CommandListener, Runnable {

    // ---------------------------------------------------------------------------------------------
    BubbleDropCanvas(BubbleDropGameMidlet midlet, int soundSupport, KeyEntryListener registrationForm, KeyEntryListener supportForm)
    // ---------------------------------------------------------------------------------------------
    {
        new AppInfo();
        // Placeholder row count for the table screen; drawHiScores overwrites it with the table
        // length on each paint, and handleHiScoreKey bounds its cursor with it.
        this.menuSize = 2;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.item_count = 0;
        this.endGameCommand = new Command("End Game", Command.SCREEN, 1);
        this.mainMenuCommand = new Command("Back to Main Menu", Command.SCREEN, 1);
        this.saveAndExitCommand = new Command("Save Game and Exit", Command.SCREEN, 1);
        this.undoCommand = new Command("Undo Last Move", Command.SCREEN, 1);
        this.cellData = null;
        this.menuIndex = 0;
        // Order matters: handleMainMenuKey treats index 2 as registration, 3 as the support form,
        // 4 as the tables and 5 as exit, and drawTitle shows menuImages[menuIndex].
        this.menuImageNames = new String[]{"/Opt1_PlayGame.png", "/Opt2_Options.png", "/Opt3_RegNow.png", "/Opt4_Help.png", "/Opt5_HiScores.png", "/Opt6_Exit.png"};
        this.loopImageLoad = false;
        this.hintShown = false;
        // No real mode is -1, so the first key press always differs from lastMode and resets
        // menuIndex to 0.
        this.lastMode = -1;
        // Used only by the options handler, which cycles gameMode modulo this count.
        this.gameModeCount = 2;
        // Index in this array is the gameMode value, and the extra index gameModeNames.length is
        // the "(Back)" row of the mode picker.
        this.gameModeNames = new String[]{"3 Color Standard", "3 Color Multi-Screen", "6 Color Standard", "6 Color Multi-Screen"};
        this.gameOver = false;
        this.model = null;
        this.start_cursor_move = false;
        this.strip_visible = true;
        this.menuTool = new BubbleState();
        this.modePlay = 0;
        // Only the length is read: handleOptionsKey uses length - 1 = 5 as the last options row.
        this.toolNames = new String[]{"1", "2", "3", "4", "5", "6"};
        this.diag = null;
        this.flag_view_hs = null;
        // Replaced by nowMillis when a game starts from the picker, or by the stored seed in
        // restoreSavedGame; save_current_game copies it into model.currentSaveId.
        this.seed = -2L;
        this.mediaPath = "";
        // Stays true unless checkRegistration finds a stored code equal to the computed one.
        this.trialMode = true;
        this.statusMessage = "Trial Version";
        // Starts true so the first game over can open the game-over menu; showGameOverMenu clears
        // it so that menu opens only once per finished game.
        this.gameOverPending = true;
        this.registrationForm = registrationForm;
        this.supportForm = supportForm;
        this.model = new ScoreStore();
        // diag and mediaPath act as progress markers here: if load_settings throws, the catch
        // below records the last marker reached in both.
        try {
            this.diag = new StringBuffer().append(this.diag).append(" 10").toString();
            // Runs before parent and soundPlayer are set; the load path, including any
            // save_settings it triggers, reads only model, menuTool and the cursor fields.
            this.load_settings();
            this.diag = new StringBuffer().append(this.diag).append(" 11-->").append(AppInfo.buildTag).toString();
        } catch (Exception e) {
            // mediaPath holds the one-character step load_settings reached, so this text shows
            // where the load stopped.
            this.diag = new StringBuffer().append(this.diag).append(" 12-load-exception ep:").append(this.mediaPath).append(" ").append(e.toString()).append("\n").append("11").toString();
        }
        this.parent = midlet;
        // Full screen removes the command area from the drawing surface; the 320x240 figures used
        // in the draw methods assume this whole area.
        this.setFullScreenMode(true);
        // The player must exist before scanMedia, which loads each sound into it, and before its
        // volume is set from the loaded settings.
        this.soundPlayer = new SoundPlayer(midlet, soundSupport);
        this.scanMedia();
        this.soundPlayer.setVolume(this.model.volume);
        this.setCommandListener(this);
        // model.dirty comes from the "gamesaved" key read in load_settings; when set, the saved
        // game is rebuilt from a fresh parse of the same record.
        if (this.model.dirty) {
            this.restoreSavedGame(new KeyValueStore(AppInfo.loadRecord()));
        } else {
            // With no saved game a board is built from seed 0 so cellData is never null for later
            // drawing; start_cursor_move stays false, so Play opens the mode picker first.
            this.startNewGame(0L);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public final void releaseSounds()
    // ---------------------------------------------------------------------------------------------
    {
        // Hands the sounds loaded by scanMedia back to the player for closing.
        this.soundPlayer.close();
    }

    // ---------------------------------------------------------------------------------------------
    public final void commandAction(Command command, Displayable displayable) {
        // ---------------------------------------------------------------------------------------------
        if (command == this.mainMenuCommand) {
            // Only leaves the board; cellData, gameOver and start_cursor_move are kept, so
            // choosing Play again resumes the same game.
            this.removeCommands();
            this.modePlay = 0;
            this.repaint();
        } else if (command == this.endGameCommand) {
            this.removeCommands();
            // Marking the game over and clearing start_cursor_move means the next Play goes to the
            // mode picker instead of resuming.
            this.gameOver = true;
            this.start_cursor_move = false;
            this.menuIndex = 0;
            this.modePlay = 0;
            this.repaint();
        } else if (command == this.saveAndExitCommand) {
            // diag doubles as an error flag: save_current_game ends by setting it to "", so a
            // non-empty value means a step failed and quitting is cancelled.
            this.diag = "";
            try {
                this.save_current_game();
            } catch (Exception e) {
                this.diag = new StringBuffer().append(this.diag).append("\nex exs-\r\n").toString();
            }
            // Settings are written only if the game snapshot finished, because save_settings
            // stores the snapshot fields that save_current_game fills.
            if (this.diag.length() == 0) {
                try {
                    this.save_settings();
                } catch (Exception e) {
                    this.diag = new StringBuffer().append(this.diag).append("\nexception opt.save-\r\n").toString();
                }
                // Quits only when both writes succeeded; on failure the commands stay and diag
                // holds the marker text.
                if (this.diag.length() == 0) {
                    this.removeCommands();
                    this.parent.quit();
                }
            }
        } else if (command == this.undoCommand) {
            // In trial mode this opens the registration form; in full mode this command does
            // nothing here.
            if (this.trialMode) {
                this.removeCommands();
                this.showRegistration();
            }
        }
    }

    // ----------------------
    // Save Game
    // ----------------------
    private void save_current_game() {
        // Copies the live board into model fields; nothing reaches storage until save_settings
        // writes them while model.dirty is true.
        this.model.currentSaveId = this.seed;
        this.model.savedRandomCalls = this.cellData.randomCalls;
        this.model.gameState = "";
        // Three characters per cell is room for a one-digit value and its comma.
        StringBuffer _state_buf = new StringBuffer(this.cellData.cols * this.cellData.rows * 3);
        for (int r = 0; r < this.cellData.rows; ++r) {
            for (int c = 0; c < this.cellData.cols; ++c) {
                // Cells go row by row as "v," pairs, so cell (row r, col c) starts at character 2
                // * (c + r * cols); restoreSavedGame reads them back by that position and assumes
                // one digit per value.
                _state_buf.append(new StringBuffer().append(this.cellData.grid[r][c]).append(",").toString());
            }
        }
        // Each numbered assignment marks progress, so if a later step throws, the caller's catch
        // finds the number of the last step reached.
        this.diag = "14";
        this.model.gameState = _state_buf.toString();
        this.diag = "13";
        this.model.dirty = true;
        this.diag = "12";
        this.model.savedRows = this.cellData.rows;
        this.diag = "11";
        this.model.currentLevel = this.cellData.level;
        this.diag = "10";
        this.model.savedScore = this.getScore();
        this.diag = "9";
        // One flag per tool type, sized from BubbleState.typeNames so it matches the pow_used keys
        // in save_settings.
        this.model.savedToolsUsed = new boolean[BubbleState.typeNames.length];
        this.diag = "8";
        for (int p = 0; p < BubbleState.typeNames.length; ++p) {
            this.model.savedToolsUsed[p] = this.menuTool.used[p];
        }
        this.diag = "7";
        this.model.savedScore = this.cellData.score;
        this.diag = "6";
        for (int p = 0; p < BubbleState.typeNames.length; ++p) {
            this.model.savedToolsUsed[p] = this.menuTool.used[p];
        }
        this.diag = "5";
        // Keeps whether the toolbar cursor was active, the armed tool (lastIndex), the toolbar
        // cursor position and the fire-pick count, so the game resumes in the same tool state.
        this.model.toolbarMode = this.menuTool.active;
        this.diag = "4";
        this.model.hoverIndex = this.menuTool.lastIndex;
        this.diag = "3";
        this.model.selectedIndex =
                this.menuTool.selectedIndex;
        this.diag = "2";
        this.model.savedPickCount = this.menuTool.pickCount;
        this.diag = "1";
        // Clearing diag signals success to commandAction.
        this.diag = "";
    }

    // ---------------------------------------------------------------------------------------------
    protected final void keyRepeated(int keyCode)
    // ---------------------------------------------------------------------------------------------
    {
        // Held keys repeat the same handling as a fresh press, so the cursor keeps moving while a
        // direction key is held.
        this.keyPressed(keyCode);
    }

    // ---------------------------------------------------------------------------------------------
    public final int stringWidth(Font drawFont, String text)
    // ---------------------------------------------------------------------------------------------
    {
        // Adds each character's width one by one; for a two-letter string with widths 6 and 7 it
        // returns 13.
        int width = 0;
        for (int c = 0; c < text.length(); ++c) {
            width += drawFont.charWidth(text.charAt(c));
        }
        return width;
    }

    // ---------------------------------------------------------------------------------------------
    private int drawToolbar(Graphics graphics, Font font, String text)
    // ---------------------------------------------------------------------------------------------
    {
        // Right edge of the box is five pixels past the board; with cellWidth 16 and 12 columns
        // drawX is 197, and a 40-pixel text gives a 46-pixel box from x 151 to 197 on the top row.
        final int drawX = this.cellData.cellWidth * this.cellData.cols + 5;
        final int x = this.stringWidth(font, text);
        final int h = font.getHeight();
        final int w = x + 6;
        graphics.setColor(255, 255, 0);
        graphics.fillRect(drawX - w, 0, w, h);
        graphics.setColor(0, 0, 0);
        graphics.setFont(font);
        graphics.drawRect(drawX - w, 0, w, h);
        final int drawX2 = drawX - 2;
        // Anchor 24 is TOP|RIGHT, so the text ends two pixels inside the right border of the box.
        graphics.drawString(text, drawX2, 2, 24);
        return w;
    }

    // ---------------------------------------------------------------------------------------------
    private int drawLabelBox(boolean selected, Graphics g, Font boldFont, int x, int groupY, boolean spent, String name, int colSelR, int colSelG, int colSelB, int colNormR, int colNormG, int colNormB)
    // ---------------------------------------------------------------------------------------------
    {
        // Box width is text width plus six and height is font height plus two; the returned width
        // lets the caller place the next box.
        final int x2 = this.stringWidth(boldFont, name);
        final int h = boldFont.getHeight() + 2;
        final int w = x2 + 6;
        if (selected) {
            g.setColor(255, 255, 255);
            g.fillRect(x, groupY, w, h);
            g.setColor(colSelR, colSelG, colSelB);
        } else {
            g.setColor(255, 255, 0);
            g.fillRect(x, groupY, w, h);
            g.setColor(colNormR, colNormG, colNormB);
        }
        g.drawRect(x, groupY, w, h);
        // A used tool keeps its empty box but shows no name, which is how a spent tool appears on
        // the toolbar.
        if (!spent) {
            g.drawString(name, x + 4 + 1, groupY + 1 + 1, 20);
        }
        return w;
    }

    // ---------------------------------------------------------------------------------------------
    private void drawToolbar(Graphics graphics, Font font, Font boldFont)
    // ---------------------------------------------------------------------------------------------
    {
        int x = 1;
        int yOff = 0;
        // One pixel below the last board row; the toolbar rows are placed relative to this and the
        // board's topOffset.
        final int _y = this.cellData.cellHeight * this.cellData.rows + 1;
        graphics.setColor(192, 192, 192);
        // Grey fill from just under the board to y 240 across the 320-pixel width clears the
        // toolbar area before drawing.
        graphics.fillRect(0, this.cellData.topOffset + _y + 2, 320, 240 - (this.cellData.topOffset + _y + 2));
        // With the side strip shown the tool row moves 11 pixels down to sit under the strip's
        // divider lines.
        if (this.strip_visible) {
            graphics.setColor(192, 192, 192);
            yOff = 11;
        }
        // One icon plus label box per tool type, laid out left to right.
        for (int p = 0; p < BubbleState.typeNames.length; ++p) {
            // highlight the tool under the toolbar cursor, or the armed tool outside toolbar mode
            boolean selected;
            if (this.menuTool.active) {
                selected = this.menuTool.selectedIndex == p;
            } else {
                selected = this.menuTool.lastIndex == p;
            }
            // Index 0 is drawn with acidImage, 1 with fireImage and 2 with bombImage, matching the
            // cases in applyTool; any further index gets a label only.
            switch (p) {
                case 2: {
                    graphics.drawImage(this.bombImage, x, this.cellData.topOffset + (_y + yOff), 20);
                    break;
                }
                case 1: {
                    graphics.drawImage(this.fireImage, x, this.cellData.topOffset + (_y + yOff), 20);
                    break;
                }
                case 0: {
                    graphics.drawImage(this.acidImage, x, this.cellData.topOffset + (_y + yOff), 20);
                    break;
                }
            }
            // Each tool takes 23 pixels for its icon, then its box width plus a 5-pixel gap; a
            // 30-pixel box moves x from 1 to 24 and then to 59.
            x += 23;
            x += this.drawLabelBox(selected, graphics, boldFont, x, this.cellData.topOffset + (_y + yOff), this.menuTool.used[p], BubbleState.typeNames[p], 255, 0, 0, 0, 0, 0) + 5;
        }
        // lastIndex is the armed tool, or -1 when none is armed; the armed tool's name is shown in
        // the top-right box.
        if (this.menuTool.lastIndex != -1) {
            graphics.setColor(255, 0, 0);
            graphics.setFont(boldFont);
            // Tool 1 needs four picked cells before it fires, so its label shows progress; two
            // picks shows "name (2/4)".
            if (this.menuTool.lastIndex == 1) {
                this.drawToolbar(graphics, font, new StringBuffer().append(BubbleState.typeNames[this.menuTool.lastIndex]).append(" (").append(this.menuTool.pickCount).append("/").append(4).append(")").toString());
            } else {
                this.drawToolbar(graphics, font, BubbleState.typeNames[this.menuTool.lastIndex]);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    public final void keyPressed(int keyCode)
    // ---------------------------------------------------------------------------------------------
    {
        // Repaints first so every key refreshes the screen, even for keys the current mode
        // ignores.
        this.repaint();
        // Entering a new mode restarts the menu cursor at 0, so no handler inherits an index from
        // another menu.
        if (this.modePlay != this.lastMode) {
            this.menuIndex = 0;
            this.lastMode = this.modePlay;
        }
        // The result of this call is dropped; the action actually used comes from the next line.
        this.getGameAction(keyCode);
        // With arrowControls set, toGameAction maps fixed key codes and passes other codes through
        // unchanged; otherwise the platform's getGameAction mapping is used.
        int action = this.model.arrowControls ? toGameAction(keyCode) : this.getGameAction(keyCode);
        if (this.modePlay == 1) {
            this.handlePlayKey(action);
        } else if (this.modePlay == 0) {
            this.handleMainMenuKey(action);
        } else if (this.modePlay == 4) {
            this.handleHiScoreKey(action, keyCode);
        } else if (this.modePlay == 3) {
            this.handleHelpKey(action);
        } else if (this.modePlay == 2) {
            this.handleOptionsKey(action);
        } else if (this.modePlay == 7) {
            this.handleGameOverKey(action);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void shootBubble()
    // ---------------------------------------------------------------------------------------------
    {
        // Number of bubbles popGroup reports for the group at the cursor; it stays 0 if the pop
        // throws.
        int found = 0;
        try {
            this.cellData.clearMarks();
            // Works on the cell under the cursor; refillBoard then fills the cleared cells.
            found = this.cellData.popGroup(this.cursorCol, this.cursorRow, true);
            this.cellData.refillBoard();
        } catch (Exception _ex) {
            try {
                // A failed pop plays sound 2 whatever the sound setting is, and the method carries
                // on to the game-over check.
                this.soundPlayer.play(2);
            } catch (Exception _ex3) {
            }
        }
        // Recomputed after each shot; the game-over menu opens on a later key through
        // showGameOverMenu.
        this.gameOver = this.cellData.noMovesLeft();
        try {
            if (this.gameOver) {
                this.gameOverPending = true;
                if (this.model.soundEnabled) {
                    this.soundPlayer.play(1);
                }
            } else if (found > 1 && !this.gameOver && this.model.soundEnabled) {
                // Group sizes choose the sound: 2 to 4 bubbles play sound 2, 5 or more play sound
                // 6, and a single bubble plays none; 3 gives sound 2, 7 gives sound 6.
                if (found < 5) {
                    this.soundPlayer.play(2);
                } else {
                    this.soundPlayer.play(6);
                }
            }
        } catch (Exception _ex) {
        }
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private void clearMarkedCells()
    // ---------------------------------------------------------------------------------------------
    {
        // Sets to 0 each cell whose mark is set; marked and grid are both indexed [row][col], so
        // the loops swap order but index the same way.
        for (int x = 0; x < this.cellData.cols; ++x) {
            for (int y = 0; y < this.cellData.rows; ++y) {
                if (this.cellData.marked[y][x]) {
                    this.cellData.grid[y][x] = 0;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void applyTool()
    // ---------------------------------------------------------------------------------------------
    {
        // Runs the armed tool (menuTool.lastIndex) at the cursor: the tool marks cells,
        // clearMarkedCells empties them and refillBoard fills the gaps.
        try {
            this.cellData.clearMarks();
            // Index 2 clears a plus shape, index 1 collects four cells, index 0 clears one cell;
            // other values do nothing.
            switch (this.menuTool.lastIndex) {
                default: {
                    break;
                }
                case 2: {
                    // Marks the cursor cell plus each of its four neighbours that lies on the
                    // board; at corner (0,0) only the cell, the one below and the one to the right
                    // are marked, three in all.
                    this.cellData.marked[this.cursorRow][this.cursorCol] = true;
                    if (this.cursorRow > 0) {
                        this.cellData.marked[this.cursorRow - 1][this.cursorCol] = true;
                    }
                    if (this.cursorRow < this.cellData.rows - 1) {
                        this.cellData.marked[this.cursorRow + 1][this.cursorCol] = true;
                    }
                    if (this.cursorCol < this.cellData.cols - 1) {
                        this.cellData.marked[this.cursorRow][this.cursorCol + 1] = true;
                    }
                    if (this.cursorCol > 0) {
                        this.cellData.marked[this.cursorRow][this.cursorCol - 1] = true;
                    }
                    // The tool is disarmed after one use; its used flag was set when it was armed
                    // in handlePlayKey.
                    this.clearMarkedCells();
                    this.cellData.refillBoard();
                    this.soundPlayer.play(0);
                    this.menuTool.lastIndex = -1;
                    break;
                }
                case 1: {
                    // Each FIRE toggles the cursor cell in the pick list until four distinct cells
                    // are held.
                    if (this.menuTool.pickCount < 4) {
                        boolean alreadyPicked = false;
                        int idx = 0;
                        // Linear search of the picks made so far; idx ends at the match, or at
                        // pickCount when none matches.
                        while (idx < this.menuTool.pickCount) {
                            if (this.menuTool.pickCols[idx] == this.cursorCol && this.menuTool.pickRows[idx] == this.cursorRow) {
                                alreadyPicked = true;
                                break;
                            }
                            ++idx;
                        }
                        // New cells are appended at pickCount; a cell already picked is removed
                        // instead.
                        if (!alreadyPicked) {
                            this.menuTool.pickCols[this.menuTool.pickCount] = this.cursorCol;
                            this.menuTool.pickRows[this.menuTool.pickCount] = this.cursorRow;
                            this.menuTool.pickCount++;
                        } else {
                            // Removal shifts later picks left by one; picks (1,1),(2,2),(3,3) with
                            // (2,2) chosen again become (1,1),(3,3) and pickCount falls to 2.
                            for (int p2 = idx; p2 <= this.menuTool.pickCount - 2; ++p2) {
                                this.menuTool.pickCols[p2] = this.menuTool.pickCols[p2 + 1];
                                this.menuTool.pickRows[p2] = this.menuTool.pickRows[p2 + 1];
                            }
                            this.menuTool.pickCount--;
                        }
                    }
                    // The fourth pick fires the tool: all four cells are marked and cleared
                    // together and the pick list is reset.
                    if (this.menuTool.pickCount == 4) {
                        for (int idx = 0; idx < this.menuTool.pickCount; ++idx) {
                            this.cellData.marked[this.menuTool.pickRows[idx]][this.menuTool.pickCols[idx]] = true;
                        }
                        // Disarmed before the board is cleared; a partly built pick list keeps the
                        // tool armed across key presses.
                        this.menuTool.lastIndex = -1;
                        this.clearMarkedCells();
                        this.cellData.refillBoard();
                        this.menuTool.pickCount = 0;
                        this.soundPlayer.play(4);
                    }
                    break;
                }
                case 0: {
                    // Clears only the cell under the cursor.
                    this.cellData.marked[this.cursorRow][this.cursorCol] = true;
                    this.clearMarkedCells();
                    this.cellData.refillBoard();
                    this.soundPlayer.play(3);
                    this.menuTool.lastIndex = -1;
                    break;
                }
            }
        } catch (Exception _ex) {
            // A failure is recorded in diag, and the game-over check below still runs.
            this.diag = "ca1:do_remove_tool";
        }
        // Using a tool can remove the last playable group, so the game-over state is checked as
        // after a normal shot.
        this.gameOver = this.cellData.noMovesLeft();
        if (this.gameOver) {
            this.gameOverPending = true;
        }
        try {
            if (this.gameOver && this.model.soundEnabled) {
                this.soundPlayer.play(1);
            }
        } catch (Exception _ex) {
            this.diag = "ex:do_rem_tool:snd-pl";
        }
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private static void setSelectionColor(Graphics graphics, int idx, int selectedIdx)
    // ---------------------------------------------------------------------------------------------
    {
        // Used before each menu row: the row matching the cursor is white and the rest are blue.
        if (idx == selectedIdx) {
            graphics.setColor(255, 255, 255);
        } else {
            graphics.setColor(0, 69, 241);
        }
    }

    // ---------------------------------------------------------------------------------------------
    protected final synchronized void paint(Graphics graphics)
    // ---------------------------------------------------------------------------------------------
    {
        // Until the loader thread finishes, paint shows the loading text and starts that thread
        // once.
        if (!this.imagesLoaded) {
            // load images
            this.prepareLoad(graphics);
            return;
        }
        final int width = this.getWidth();
        final int screenHeight = this.getHeight();
        // 16777215 is RGB white; the whole screen is cleared before each mode draws.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, screenHeight);
        Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Modes 1 and 7 both draw the board, and mode 7 adds the game-over menu over it inside
        // drawGame.
        if (this.modePlay != 1 && this.modePlay != 7) {
            if (this.modePlay == 0) {
                this.drawTitle(graphics);
            } else if (this.modePlay == 4) {
                this.drawHiScores(graphics, font1, font2);
            } else if (this.modePlay == 3) {
                this.drawHelp(graphics, font1, font2);
            } else if (this.modePlay == 2) {
                // The bold font is passed first here, so options use bold for plain rows, unlike
                // the other menu screens.
                this.drawOptions(graphics, font2, font1);
            }
        } else {
            this.drawGame(graphics, font1, font2);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void drawGameOver(Graphics graphics, Font font1, Font font2)
    // ---------------------------------------------------------------------------------------------
    {
        // Draws the game-over panel over the board; rows 0 to 2 (Replay, Save, Return) match the
        // cases in handleGameOverKey.
        graphics.setFont(font1);
        graphics.setColor(48, 21, 107);
        graphics.fillRect(12, 91, 152, 77);
        graphics.setColor(0, 255, 255);
        graphics.drawRect(12, 91, 152, 77);
        graphics.drawRect(13, 92, 150, 75);
        // Value column for drawMenuItem: three 'G' widths right of x 88; a 7-pixel 'G' gives 109.
        final int dx = 88 + 3 * font1.charWidth('G');
        graphics.setColor(0, 255, 255);
        /* Label */
        graphics.setFont(font2);
        // An empty value makes drawMenuItem center the label at x 88, so dx has no effect on these
        // rows.
        int _ty = drawMenuItem(graphics, "Game Over", "", dx, 96, font2, font1);
        _ty += 5;
        graphics.setFont(font1);
        // The title row keeps the cyan set above; each following row takes white or blue from the
        // cursor.
        setSelectionColor(graphics, 0, this.menuIndex);
        _ty = drawMenuItem(graphics, "Replay Game", "", dx, _ty, font2, font1);
        setSelectionColor(graphics, 1, this.menuIndex);
        _ty = drawMenuItem(graphics, "Save Game", "", dx, _ty, font2, font1);
        setSelectionColor(graphics, 2, this.menuIndex);
        drawMenuItem(graphics, "Return to Menu", "", dx, _ty, font2, font1);
    }

    // ---------------------------------------------------------------------------------------------
    private static void drawLoading(Graphics graphics)
    // ---------------------------------------------------------------------------------------------
    {
        // Fills a fixed 320x240 area, the screen size the other draw methods assume.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(0, 0, 0);
        // Anchor 36 is BOTTOM|LEFT, so the text's bottom edge sits on the last row at y 240.
        graphics.drawString("Loading Bubble Drop...  Please wait.", 20, 240, 36);
    }

    // ---------------------------------------------------------------------------------------------
    private void prepareLoad(Graphics g)
    // ---------------------------------------------------------------------------------------------
    {
        // The loading text is drawn on each paint until images are ready.
        drawLoading(g);
        // loopImageLoad makes sure only one loader thread is started, though paint calls here
        // repeatedly while loading.
        if (!this.loopImageLoad) {
            this.loopImageLoad = true;
            this.loadThread = new Thread(this);
            this.loadThread.start();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void loadImages()
    // ---------------------------------------------------------------------------------------------
    {
        // Runs on the loader thread; an exception stops loading at that image and leaves it and
        // all later ones null, while run still marks images as loaded.
        try {
            this.prevButton = Image.createImage("/hi-score-prev.png");
            this.nextButton = Image.createImage("/hi-score-next.png");
            this.backgroundImage = Image.createImage("/bkg-baseOpt00.png");
            this.arrowKeysImage = Image.createImage("/help-bub-arrowkeys.png");
            this.nokiaKeysImage = Image.createImage("/help-bub-nokia.png");
            this.acidImage = Image.createImage("/acid-small-col.png");
            this.fireImage = Image.createImage("/fire-small-col.png");
            this.bombImage = Image.createImage("/bomb-small.png");
            // One image per entry in menuImageNames, in the same order, so drawTitle can index it
            // with menuIndex.
            this.menuImages = new Image[this.menuImageNames.length];
            for (int k = 0; k < this.menuImageNames.length; ++k) {
                this.menuImages[k] = Image.createImage(this.menuImageNames[k]);
            }
        } catch (Exception _ex) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void addGameCommands()
    // ---------------------------------------------------------------------------------------------
    {
        // MIDP ignores addCommand for a command already on the screen, so repeated calls do not
        // duplicate menu entries.
        this.addCommand(this.saveAndExitCommand);
        this.addCommand(this.mainMenuCommand);
        this.addCommand(this.endGameCommand);
    }

    // ---------------------------------------------------------------------------------------------
    private void run_partial_recovery()
    // ---------------------------------------------------------------------------------------------
    {
        // Switches to the board and shows the in-game commands; called right after startNewGame
        // when a game begins.
        this.modePlay = 1;
        this.addGameCommands();
    }

    // ---------------------------------------------------------------------------------------------
    private void resetTools()
    // ---------------------------------------------------------------------------------------------
    {
        // Clears armed tool, used flags and picks so a new game starts with every tool available.
        this.menuTool.reset();
    }

    // ---------------------------------------------------------------------------------------------
    private void startNewGame(long seed)
    // ---------------------------------------------------------------------------------------------
    {
        // Clears game-over and the cursor before a new board is built from the given seed.
        this.gameOver = false;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.resetTools();
        try {
            // Records the mode of the running game; save_settings writes it as "savedgame_mode"
            // when a game is saved.
            this.model.savedMode = this.model.gameMode;
            // Each mode maps to board arguments; the third argument follows the 3 or 6 colours
            // named in gameModeNames for that index.
            switch (this.model.gameMode) {
                default: {
                    break;
                }
                case 3: {
                    // Modes 1 and 3 pass 25 where the standard modes pass 12.
                    this.cellData = new BubbleBoard(12, 25, 6);
                    break;
                }
                case 2: {
                    this.cellData = new BubbleBoard(12, 12, 6);
                    break;
                }
                case 1: {
                    this.cellData = new BubbleBoard(12, 25, 3);
                    break;
                }
                case 0: {
                    this.cellData = new BubbleBoard(12, 12, 3);
                    break;
                }
            }
            // An unknown mode keeps the previous board, and if there is none the
            // NullPointerException on this line is caught and ignored.
            this.cellData.seed = seed;
            // The random-draw count restarts at zero so the value later saved matches draws from
            // this seed; restoreSavedGame replays that many draws.
            this.cellData.randomCalls = 0;
            this.cellData.randomizeGrid();
        } catch (Exception _ex) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    public final void run()
    // ---------------------------------------------------------------------------------------------
    {
        // Thread body for image loading; paint starts it once through prepareLoad.
        if (!this.imagesLoaded) {
            this.loadImages();
            // Set even if loadImages stopped early, so paint leaves the loading screen either way.
            this.imagesLoaded = true;
            this.repaint();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private static int drawWrappedText(Graphics g, String text, int x0, int y0, int maxWidth)
    // ---------------------------------------------------------------------------------------------
    {
        // Draws text one character at a time with the current font and returns the y just below
        // the last line.
        int ypos = y0;
        int xpos = x0;
        final int _x0 = x0;
        Font drawFont = g.getFont();
        for (int idx = 0; idx < text.length(); ++idx) {
            final char ch = text.charAt(idx);
            int charWidth = drawFont.charWidth(ch);
            // Wraps before any character that would cross maxWidth from x0, or at a newline; with
            // maxWidth 170 and xpos 165 past x0, a 7-pixel character gives 172 and moves to the
            // next line.
            if (xpos + charWidth - _x0 > maxWidth || ch == '\n') {
                xpos = _x0;
                ypos += drawFont.getHeight();
            }
            // Newlines only move the line; they are never drawn.
            if (ch != '\n') {
                g.drawChar(ch, xpos, ypos, 20);
                xpos += charWidth;
            }
        }
        // Adds one line height so the return value is where the next block can start.
        ypos += drawFont.getHeight();
        return ypos;
    }

    // ---------------------------------------------------------------------------------------------
    private static int drawMenuItem(Graphics g, String label, String value, int x, int y, Font valueFont, Font labelFont)
    // ---------------------------------------------------------------------------------------------
    {
        // Two layouts: no value means a centered title row; a value means label and value meet at
        // column x.
        if (value.length() == 0) {
            g.setFont(valueFont);
            // Anchor 17 is TOP|HCENTER at x 88; with the 72-pixel translation used by the menus
            // this centers the row near x 160 on screen.
            g.drawString(label, 88, y, 17);
        } else {
            // Three trailing spaces separate the right-aligned label from the value that starts at
            // x.
            label = new StringBuffer().append(label).append("   ").toString();
            g.setFont(labelFont);
            g.drawString(label, x, y, 24);
            g.setFont(valueFont);
            g.drawString(value, x, y, 20);
        }
        // Advances by the value font's height only, even when the label uses another font.
        return y + valueFont.getHeight();
    }

    // ---------------------------------------------------------------------------------------------
    private void soundIncrease()
    // ---------------------------------------------------------------------------------------------
    {
        // Steps of 10 clamped at 100; 95 becomes 100, not 105.
        this.model.volume = this.model.volume + 10;
        if (this.model.volume > 100) {
            this.model.volume = 100;
        }
        this.soundPlayer.setVolume(this.model.volume);
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private void soundDecrease()
    // ---------------------------------------------------------------------------------------------
    {
        // Steps of 10 clamped at 0; 5 becomes 0.
        this.model.volume = this.model.volume - 10;
        if (this.model.volume < 0) {
            this.model.volume = 0;
        }
        this.soundPlayer.setVolume(this.model.volume);
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private void scanMedia()
    // ---------------------------------------------------------------------------------------------
    {
        // Runs once; mediaLoaded blocks later calls from loading the sounds again.
        if (!this.mediaLoaded) {
            this.item_count = 0;
            // Sounds that load go to yes, and those that throw MediaException go to no; item_count
            // counts the loaded ones.
            Vector yes = new Vector();
            final Vector no = new Vector();
            final DataSource[] sounds = Sounds.getSounds();
            for (int i = 0; i < sounds.length; ++i) {
                final DataSource data = sounds[i];
                String desc = null;
                try {
                    desc = new StringBuffer().append(data.getPath()).append(" [").append(data.getLabel()).append("]").toString();
                    // Only MediaException is caught here; any other exception from load or from
                    // the data source leaves the constructor.
                    this.soundPlayer.load(data);
                    yes.addElement(desc);
                    ++this.item_count;
                } catch (MediaException e) {
                    // An unsupported sound is logged and skipped, and scanning continues with the
                    // next one.
                    System.out.println(new StringBuffer().append("unsupported media: ").append(data.getLabel()).toString());
                    no.addElement(desc);
                }
            }
            // The Vectors are copied into arrays holding the labels of loaded and unsupported
            // sounds.
            this.loadedItems = new String[yes.size()];
            yes.copyInto(this.loadedItems);
            this.unloadedItems = new String[no.size()];
            no.copyInto(this.unloadedItems);
            // Set only after the loop completes, so a thrown exception lets a later call scan
            // again.
            this.mediaLoaded = true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void drawHiScores(Graphics g, Font planeFont, Font viewFont)
    // ---------------------------------------------------------------------------------------------
    {
        // Draws the table screen for model.selectedSlot; even slots hold score tables and odd
        // slots hold saved-game tables.
        g.drawImage(this.backgroundImage, 0, 0, 20);
        // Shifts the origin 72 pixels right so panel coordinates (12 to 164) and drawMenuItem's
        // center x 88 sit in the middle of the 320-pixel screen.
        g.translate(72, 0);
        g.setFont(planeFont);
        g.drawRegion(this.backgroundImage, 72, 0, 18, 54, 0, 0, 0, 20);
        g.setColor(48, 21, 107);
        g.fillRect(12, 43, 152, 156);
        g.setColor(0, 255, 255);
        g.drawRect(12, 43, 152, 156);
        g.drawRect(13, 44, 150, 154);
        final int dx = 88 + 3 * planeFont.charWidth('G');
        g.setColor(0, 255, 255);
        // Slot index pairs with gameMode: slot gameMode * 2 is that mode's score table and
        // gameMode * 2 + 1 its saved-game table, as used by recordHiScore and saveGameNamed.
        int y = drawMenuItem(g, this.model.tables[this.model.selectedSlot].title, "", dx, 48, planeFont, viewFont);
        y += 3;
        setSelectionColor(g, 0, this.menuIndex);
        setSelectionColor(g, 1, this.menuIndex);
        // Score tables get a "Name"/"Score" header; saved-game tables list names only.
        if (this.model.selectedSlot % 2 == 0) {
            drawMenuItem(g, "Name", "Score", dx, y, viewFont, viewFont);
        } else {
            drawMenuItem(g, "Saved Game Name", "", dx, y, viewFont, viewFont);
        }
        // Blank spacer row drawn at the same y as the header, so the header text is not pushed
        // down.
        int rowY = drawMenuItem(g, " ", "", dx, y, planeFont, viewFont);
        rowY += 3;
        // menuSize is set while painting, and handleHiScoreKey relies on it: rows are cursor
        // values 2 to menuSize + 1 and Back is menuSize + 2; five names give rows 2 to 6 and Back
        // at 7.
        this.menuSize = this.model.tables[this.model.selectedSlot].names.length;
        for (int row = 0; row < this.model.tables[this.model.selectedSlot].names.length; ++row) {
            setSelectionColor(g, row + 2, this.menuIndex);
            if (this.model.selectedSlot % 2 == 1) {
                rowY = drawMenuItem(g, this.model.tables[this.model.selectedSlot].names[row], "", dx, rowY, viewFont, planeFont);
            } else {
                rowY = drawMenuItem(g, this.model.tables[this.model.selectedSlot].names[row], Integer.toString(this.model.tables[this.model.selectedSlot].scores[row]), dx, rowY, viewFont, planeFont);
            }
        }
        // Reloads stored settings on this paint while flag_view_hs is null, so tables reflect
        // entries written since the last load.
        this.checkHiScoreIfNeeded();
        // Cursor value 1 also highlights Back, because FIRE at value 1 returns to the menu just
        // like value menuSize + 2.
        if (1 == this.menuIndex) {
            setSelectionColor(g, 1, this.menuIndex);
        } else {
            setSelectionColor(g, this.menuSize + 2, this.menuIndex);
        }
        rowY += 3;
        int hintY = drawMenuItem(g, "(Back)", "", dx, rowY, viewFont, planeFont);
        hintY += 3;
        // The hint changes when the cursor is on a table row and not on Back.
        if (this.menuIndex > 1 && this.menuIndex < this.menuSize + 2) {
            g.setColor(0, 255, 255);
            g.setFont(planeFont);
            drawMenuItem(g, "Click Game to Replay", "", dx, hintY, planeFont, viewFont);
        } else {
            g.setColor(0, 255, 255);
            g.setFont(planeFont);
            drawMenuItem(g, "Select Game for Replay", "", dx, hintY, planeFont, viewFont);
        }
        // The translation is undone before the corner buttons, which are placed in screen
        // coordinates.
        g.translate(-72, 0);
        // Anchors 40 (BOTTOM|RIGHT) and 36 (BOTTOM|LEFT) pin the next and previous buttons to the
        // two bottom corners.
        g.drawImage(this.nextButton, 320, 240, 40);
        g.drawImage(this.prevButton, 0, 240, 36);
    }

    // ---------------------------------------------------------------------------------------------
    private void drawHelp(Graphics g, Font planeFont, Font viewFont)
    // ---------------------------------------------------------------------------------------------
    {
        g.setFont(planeFont);
        g.setColor(48, 21, 107);
        g.fillRect(12, 91, 152, 108);
        g.setColor(0, 255, 255);
        g.drawRect(12, 91, 152, 108);
        g.drawRect(13, 92, 150, 106);
        final int dx = 88 + 3 * planeFont.charWidth('G');
        g.setColor(0, 255, 255);
        int ty = drawMenuItem(g, "Help", "", dx, 96, viewFont, planeFont);
        setSelectionColor(g, 0, this.menuIndex);
        ty = drawMenuItem(g, "Help Line-1", "", dx, ty, viewFont, planeFont);
        setSelectionColor(g, 1, this.menuIndex);
        ty = drawMenuItem(g, "Help Line-1", "", dx, ty, viewFont, planeFont);
        setSelectionColor(g, 2, this.menuIndex);
        drawMenuItem(g, "Back", "", dx, ty, viewFont, planeFont);
    }

    // ---------------------------------------------------------------------------------------------
    private int getScore()
    // ---------------------------------------------------------------------------------------------
    {
        return this.cellData.score;
    }

    // ---------------------------------------------------------------------------------------------
    private void handleHiScoreKey(int action, int keyCode)
    // ---------------------------------------------------------------------------------------------
    {
        // Value 0 is not used on this screen; the cursor starts at 1.
        if (this.menuIndex < 1) {
            this.menuIndex = 1;
        }
        // Key codes -6 and -7 are accepted alongside LEFT and RIGHT to switch tables.
        if (keyCode == -6 || LEFT == action) {
            if (this.model.selectedSlot > 0) {
                this.model.selectedSlot--;
            } else {
                // The eight slots wrap: previous from 0 goes to 7 and next from 7 goes to 0.
                this.model.selectedSlot = 7;
            }
        } else if (keyCode == -7 || RIGHT == action) {
            if (this.model.selectedSlot < 7) {
                this.model.selectedSlot++;
            } else {
                this.model.selectedSlot = 0;
            }
        } else if (UP == action) {
            // UP and DOWN cycle the cursor through 1 to menuSize + 2; UP from 1 wraps to Back and
            // DOWN from Back wraps to 1.
            if (this.menuIndex > 1) {
                this.menuIndex--;
            } else {
                this.menuIndex = this.menuSize + 2;
            }
        } else if (DOWN == action) {
            if (this.menuIndex < this.menuSize + 2) {
                this.menuIndex++;
            } else {
                this.menuIndex = 1;
            }
        } else if (FIRE == action) {
            // FIRE on a table row replays that entry; FIRE on value 1 or Back returns to the main
            // menu.
            if (this.menuIndex != this.menuSize + 2 && this.menuIndex != 1) {
                // Replay is blocked in trial mode: the registration form opens and menuIndex is
                // left as it was.
                if (this.trialMode) {
                    this.showRegistration();
                    return;
                }
                this.modePlay = 1;
                // Converts the cursor to a row index: value 4 becomes row 2.
                this.menuIndex -= 2;
                this.start_cursor_move = true;
                this.addGameCommands();
                // The stored mode and seed of that row rebuild the same board, so the game is
                // replayed from its start.
                this.model.gameMode = this.model.tables[this.model.selectedSlot].lines[this.menuIndex];
                this.start_cursor_move = true;
                this.startNewGame(this.model.tables[this.model.selectedSlot].savedAt[this.menuIndex]);
                // Switches to the board and adds the in-game commands after the board is built.
                this.run_partial_recovery();
            } else {
                this.modePlay = 0;
            }
            this.menuIndex = 0;
        } else {
            return;
        }
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private static int toGameAction(int keyCode)
    // ---------------------------------------------------------------------------------------------
    {
        // Translates fixed key codes to game actions for the arrow control setting; any other code
        // passes through unchanged, which is why handlePlayKey can still compare against KEY_NUM2
        // and the like.
        int gameAction = keyCode;
        switch (gameAction) {
            default: {
                gameAction = keyCode;
                break;
            }
            // Code -5 or the letter 'g' fires; the other pairs below map -4/'h', -3/'f', -2/'b'
            // and -1/'t' to the four directions.
            case -5:
            case 103: { // 'g'
                gameAction = FIRE;
                break;
            }
            case -4:
            case 104: { // 'h'
                gameAction = RIGHT;
                break;
            }
            case -3:
            case 102: { // 'f'
                gameAction = LEFT;
                break;
            }
            case -2:
            case 98: { // 'b'
                gameAction = DOWN;
                break;
            }
            case -1:
            case 116: { // 't'
                gameAction = UP;
                break;
            }
        }
        return gameAction;
    }

    // ---------------------------------------------------------------------------------------------
    private void handlePlayKey(int gameAction)
    // ---------------------------------------------------------------------------------------------
    {
        // Old cursor position, compared at the end to decide whether the move needs a repaint.
        final int ox = this.cursorCol;
        final int oy = this.cursorRow;
        // Before a game starts this screen is the mode picker; menuIndex runs from 0 to
        // gameModeNames.length, whose last value is Back.
        if (!this.start_cursor_move) {
            if (UP == gameAction || LEFT == gameAction) {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                } else {
                    // UP or LEFT from 0 wraps to Back (4 with four modes), and DOWN or RIGHT from
                    // Back wraps to 0.
                    this.menuIndex = this.gameModeNames.length;
                }
            } else if (DOWN == gameAction || RIGHT == gameAction) {
                if (this.menuIndex < this.gameModeNames.length) {
                    ++this.menuIndex;
                } else {
                    this.menuIndex = 0;
                }
            } else {
                // Keys other than directions and FIRE are ignored in the picker, with no repaint.
                if (FIRE != gameAction) {
                    return;
                }
                // FIRE on a mode row sets that mode, seeds the board from the clock and starts
                // play; FIRE on Back returns to the main menu.
                switch (this.menuIndex) {
                    default:
                        if (this.menuIndex != this.gameModeNames.length) {
                            return;
                        }
                        this.menuIndex = 0;
                        this.modePlay = 0;
                        break;
                    case 0:
                        this.model.gameMode = 0;
                        this.start_cursor_move = true;
                        this.menuIndex = 0;
                        this.startNewGame(this.nowMillis());
                        this.run_partial_recovery();
                        break;
                    case 1:
                        this.model.gameMode = 1;
                        this.start_cursor_move = true;
                        this.menuIndex = 0;
                        this.startNewGame(this.nowMillis());
                        this.run_partial_recovery();
                        break;
                    case 2:
                        this.model.gameMode = 2;
                        this.start_cursor_move = true;
                        this.menuIndex = 2;
                        this.startNewGame(this.nowMillis());
                        this.run_partial_recovery();
                        break;
                    case 3:
                        this.model.gameMode = 3;
                        this.start_cursor_move = true;
                        this.menuIndex = 0;
                        this.startNewGame(this.nowMillis());
                        this.run_partial_recovery();
                        break;
                }
            }
            this.repaint();
        } else {
            // After game over the toolbar cannot be used; direction keys then open the game-over
            // menu.
            if (this.gameOver) {
                this.menuTool.active = false;
            }
            // Toolbar cursor mode: LEFT and RIGHT move between tools, FIRE arms one, UP returns to
            // the board.
            if (this.menuTool.active) {
                if (FIRE == gameAction) {
                    // Arming marks the tool used at once, before it is applied, so it cannot be
                    // armed again; choosing a spent tool disarms.
                    if (!this.menuTool.used[this.menuTool.selectedIndex]) {
                        this.menuTool.lastIndex = this.menuTool.selectedIndex;
                        this.menuTool.used[this.menuTool.selectedIndex] = true;
                    } else {
                        this.menuTool.lastIndex = -1;
                    }
                    this.menuTool.active = false;
                } else if (RIGHT == gameAction) {
                    // The cursor cycles 0 to menuTool.limit - 1; RIGHT from the last tool wraps to
                    // 0 and LEFT from 0 wraps to the last.
                    if (this.menuTool.selectedIndex < this.menuTool.limit - 1) {
                        this.menuTool.selectedIndex++;
                    } else {
                        this.menuTool.selectedIndex = 0;
                    }
                } else if (UP == gameAction) {
                    // UP leaves the toolbar and drops any armed tool.
                    this.menuTool.active = false;
                    this.menuTool.lastIndex = -1;
                } else {
                    // Keys other than the four above are ignored without a repaint.
                    if (LEFT != gameAction) {
                        return;
                    }
                    if (this.menuTool.selectedIndex > 0) {
                        this.menuTool.selectedIndex--;
                    } else {
                        this.menuTool.selectedIndex = this.menuTool.limit - 1;
                    }
                }
                this.repaint();
            } else {
                // Board mode: arrows or the 2/4/6/8 keys move the cursor within the grid, and 5 or
                // FIRE acts.
                if (UP == gameAction || KEY_NUM2 == gameAction) {
                    // Once the game is over a direction key opens the game-over menu instead of
                    // moving.
                    if (this.gameOver) {
                        this.showGameOverMenu();
                    } else if (this.cursorRow > 0) {
                        --this.cursorRow;
                    }
                } else if (LEFT == gameAction || KEY_NUM4 == gameAction) {
                    if (this.gameOver) {
                        this.showGameOverMenu();
                    } else if (this.cursorCol > 0) {
                        --this.cursorCol;
                    }
                } else if (RIGHT == gameAction || KEY_NUM6 == gameAction) {
                    if (this.gameOver) {
                        this.showGameOverMenu();
                    } else if (this.cursorCol < this.cellData.cols - 1) {
                        ++this.cursorCol;
                    }
                } else if (DOWN == gameAction || KEY_NUM8 == gameAction) {
                    if (this.gameOver) {
                        this.showGameOverMenu();
                    } else if (this.cursorRow < this.cellData.rows - 1) {
                        ++this.cursorRow;
                    } else if (this.menuTool.lastIndex == -1) {
                        // DOWN at the bottom row opens the toolbar, but only when no tool is
                        // armed; with a tool armed it does nothing.
                        this.menuTool.active = true;
                        this.menuTool.selectedIndex = 0;
                        this.repaint();
                    }
                } else if (FIRE == gameAction || KEY_NUM5 == gameAction) {
                    // FIRE after game over goes straight to the game-over menu and offers a score
                    // entry; showGameOverMenu does the same but only once per game.
                    if (this.gameOver) {
                        this.modePlay = 0;
                        this.menuIndex = 0;
                        this.removeCommands();
                        this.flag_view_hs = null;
                        this.checkHiScore(this.getScore());
                        this.modePlay = 7;
                        this.repaint();
                    } else if (this.menuTool.lastIndex != -1) {
                        // An armed tool takes the FIRE press; otherwise the group under the cursor
                        // is shot.
                        this.applyTool();
                    } else {
                        this.shootBubble();
                    }
                    // Re-evaluated after each FIRE so gameOverPending is set again whenever the
                    // board has no moves left.
                    this.gameOver = this.cellData.noMovesLeft();
                    if (this.gameOver) {
                        this.gameOverPending = true;
                    }
                }
                // Repaints only when the cursor moved; the other branches repaint themselves.
                if (ox != this.cursorCol || oy != this.cursorRow) {
                    this.repaint();
                    this.hintShown = false;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void handleMainMenuKey(int gameAction)
    // ---------------------------------------------------------------------------------------------
    {
        // Keys are ignored until images are loaded, since drawTitle needs menuImages for the
        // cursor.
        if (!this.imagesLoaded) {
            return;
        }
        if (UP == gameAction || LEFT == gameAction) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            } else {
                this.menuIndex = this.menuImageNames.length - 1;
            }
            this.repaint();
        } else if (DOWN == gameAction || RIGHT == gameAction) {
            if (this.menuIndex < this.menuImageNames.length - 1) {
                ++this.menuIndex;
            } else {
                this.menuIndex = 0;
            }
            this.repaint();
        } else if (FIRE == gameAction) {
            // While expired, FIRE on any item except Exit acts as the registration item.
            if (this.expired && this.menuIndex != 5) {
                this.menuIndex = 2;
            }
            // Cases follow menuImageNames: 0 play, 1 options, 2 registration, 3 support form, 4
            // tables, 5 exit.
            switch (this.menuIndex) {
                default:
                    break;
                case 5:
                    this.parent.quit();
                    break;
                case 4:
                    this.modePlay = 4;
                    this.menuIndex = 0;
                    this.repaint();
                    break;
                case 3:
                    this.menuIndex = 0;
                    // The support form receives this canvas so it can call back into it.
                    this.supportForm.showRegistration(this);
                    break;
                case 2:
                    // Settings are reloaded first so the registration form sees the latest stored
                    // code in model.playerName.
                    this.load_settings();
                    this.registrationForm.checkRegistration(false, this, this.model.playerName);
                    break;
                case 1:
                    this.modePlay = 2;
                    this.menuIndex = 0;
                    this.repaint();
                    break;
                case 0:
                    this.modePlay = 1;
                    // After a finished game, Play opens the mode picker; otherwise it shows the
                    // board with the in-game commands, and if no game was started the picker comes
                    // up with those commands.
                    if (this.gameOver) {
                        this.start_cursor_move = false;
                    } else {
                        this.addGameCommands();
                    }
                    this.repaint();
                    break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void handleHelpKey(int gameAction)
    // ---------------------------------------------------------------------------------------------
    {
        // Only FIRE leaves the help screen; other keys are ignored.
        switch (gameAction) {
            default: {
                break;
            }
            case FIRE: {
                this.modePlay = 0;
                this.menuIndex = 0;
                this.repaint();
                break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void handleOptionsKey(int gameAction)
    // ---------------------------------------------------------------------------------------------
    {
        // Options rows run 1 to 5; the cursor never rests on 0, which is the title row.
        if (this.menuIndex == 0) {
            this.menuIndex = 1;
        }
        if (UP == gameAction) {
            if (this.menuIndex > 1) {
                this.menuIndex--;
            } else {
                // Wraps between rows 1 and 5 (toolNames.length - 1).
                this.menuIndex = this.toolNames.length - 1;
            }
            this.repaint();
        } else if (DOWN == gameAction) {
            if (this.menuIndex < this.toolNames.length - 1) {
                this.menuIndex++;
            } else {
                this.menuIndex = 1;
            }
            this.repaint();
        } else if (RIGHT == gameAction) {
            // LEFT and RIGHT change the volume only on row 4 and do nothing on other rows.
            if (this.menuIndex == 4) {
                this.soundIncrease();
            }
            this.repaint();
        } else if (LEFT == gameAction) {
            if (this.menuIndex == 4) {
                this.soundDecrease();
            }
            this.repaint();
        } else if (FIRE == gameAction) {
            // FIRE acts on the row: 1 sound, 2 controls, 3 drawing style, 4 volume, 5 save and
            // back.
            switch (this.menuIndex) {
                default: {
                    return;
                }
                case 1: {
                    if (this.trialMode) {
                        this.showRegistration();
                        return;
                    }
                    // Sound and volume changes through FIRE are blocked in trial mode, which opens
                    // registration instead.
                    this.model.soundEnabled = !this.model.soundEnabled;
                    break;
                }
                case 2: {
                    this.model.arrowControls = !this.model.arrowControls;
                    break;
                }
                case 3: {
                    this.model.plainStyle = !this.model.plainStyle;
                    break;
                }
                case 4: {
                    if (this.trialMode) {
                        this.showRegistration();
                        return;
                    }
                    // FIRE on volume raises it by 10 and wraps to 0 after 100: 90 goes to 100,
                    // then 100 goes to 0.
                    if (this.model.volume < 100) {
                        this.soundIncrease();
                    } else {
                        this.model.volume = 0;
                        this.soundPlayer.setVolume(this.model.volume);
                    }
                    this.repaint();
                    return;
                }
                case 5: {
                    // Leaving options writes the whole settings record, including any saved game
                    // still marked dirty.
                    this.save_settings();
                    this.modePlay = 0;
                    this.menuIndex = 0;
                    break;
                }
                case 0: {
                    if (!this.gameOver) {
                        return;
                    }
                    this.model.gameMode = (this.model.gameMode + 1) % this.gameModeCount;
                    break;
                }
            }
            this.repaint();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void handleGameOverKey(int action)
    // ---------------------------------------------------------------------------------------------
    {
        // Three rows (0 Replay, 1 Save, 2 Return) wrap at both ends.
        if (UP == action || LEFT == action) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            } else {
                this.menuIndex = 2;
            }
            this.repaint();
        } else if (DOWN == action || RIGHT == action) {
            if (this.menuIndex < 2) {
                ++this.menuIndex;
            } else {
                this.menuIndex = 0;
            }
            this.repaint();
        } else if (FIRE == action) {
            // Return removes all four in-game commands, since the board is being left.
            if (this.menuIndex == 2) {
                this.removeCommand(this.endGameCommand);
                this.removeCommand(this.mainMenuCommand);
                this.removeCommand(this.undoCommand);
                this.removeCommand(this.saveAndExitCommand);
                this.menuIndex = 0;
                this.modePlay = 0;
                this.repaint();
            } else if (this.menuIndex == 0) {
                // Replay rebuilds the board from the finished game's seed, so the same layout
                // appears again.
                this.startNewGame(this.cellData.seed);
                this.run_partial_recovery();
                this.modePlay = 1;
                this.start_cursor_move = true;
                this.repaint();
            } else if (this.menuIndex == 1) {
                // Save asks for a name; the result arrives through onTextEntered with purpose 1
                // and is stored by saveGameNamed with the game's seed.
                this.promptSaveName();
                this.modePlay = 0;
                this.menuIndex = 0;
                this.repaint();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void drawOptions(Graphics g, Font planeFont, Font viewFont)
    // ---------------------------------------------------------------------------------------------
    {
        // Forces the cursor off 0 while painting, matching handleOptionsKey, so row 1 is
        // highlighted on entry.
        if (this.menuIndex == 0) {
            this.menuIndex = 1;
        }
        g.setFont(planeFont);
        g.drawImage(this.backgroundImage, 0, 0, 20);
        // Same 72-pixel shift as the table screen, undone at the end of this method.
        g.translate(72, 0);
        g.drawRegion(this.backgroundImage, 72, 0, 18, 54, 0, 0, 0, 20);
        g.setColor(48, 21, 107);
        g.fillRect(12, 91, 152, 108);
        g.setColor(0, 255, 255);
        g.drawRect(12, 91, 152, 108);
        g.drawRect(13, 92, 150, 106);
        // Value column: three 'G' widths right of 88, where label and value meet in drawMenuItem.
        int k = 88 + 3 * planeFont.charWidth('G');
        g.setColor(0, 255, 255);
        int l = drawMenuItem(g, "Game Options", "", k, 96, viewFont, planeFont);
        setSelectionColor(g, 1, this.menuIndex);
        l = drawMenuItem(g, "Sound", this.model.soundEnabled ? "On" : "Off", k, l, viewFont, planeFont);
        setSelectionColor(g, 2, this.menuIndex);
        l = drawMenuItem(g, "Controls", this.model.arrowControls ? "Arrow" : "Nokia", k, l, viewFont, planeFont);
        setSelectionColor(g, 3, this.menuIndex);
        l = drawMenuItem(g, "Drawing Style", this.model.plainStyle ? "Plain" : "Outlined", k, l, viewFont, planeFont);
        setSelectionColor(g, 4, this.menuIndex);
        l = drawMenuItem(g, "Sound Volume", new StringBuffer().append(" ").append(this.model.volume).toString(), k, l, viewFont, planeFont);
        setSelectionColor(g, 5, this.menuIndex);
        drawMenuItem(g, "(Back)", "", k, l, viewFont, planeFont);
        g.translate(-72, 0);
    }

    // ---------------------------------------------------------------------------------------------
    private void drawTitle(Graphics g)
    // ---------------------------------------------------------------------------------------------
    {
        // Draws the background, then the menu image for the cursor, so each menu entry is a full
        // picture.
        g.drawImage(this.backgroundImage, 0, 0, 20);
        // menuIndex must be 0 to 5 here; the main-menu handler wraps within that range.
        g.drawImage(this.menuImages[this.menuIndex], 72, 0, 20);
        g.drawRegion(this.backgroundImage, 72, 0, 18, 54, 0, 72, 0, 20);
        // When diag is still null, it is filled once with the values of three system properties,
        // with "null" in place of any that is absent.
        if (this.diag == null) {
            try {
                this.diag = System.getProperty("com.nokia.mid.imei");
                if (this.diag == null) {
                    this.diag = "com.nokia.mid.imei:null";
                }
                String property = System.getProperty("com.nokia.IMEI");
                String str = property == null ? "null" : property;
                this.diag = new StringBuffer().append(this.diag).append("\n").append("com.nokia.IMEI:").append(str).toString();
                String property2 = System.getProperty("phone.imei");
                String str2 = property2 == null ? "null" : property2;
                this.diag = new StringBuffer().append(this.diag).append("\n").append("phone.imei:").append(str2).toString();
            } catch (Exception exception) {
                if (this.diag == null) {
                    this.diag = new StringBuffer().append("exc:").append(exception.toString()).toString();
                }
            }
            if (this.diag == null) {
                this.diag = "null";
            }
        }
        g.setColor(0, 0, 0);
        // The diagnostic text is wrapped into a 170-pixel column only when show_ip_random_msg is
        // set.
        if (this.show_ip_random_msg) {
            drawWrappedText(g, this.diag, 5, 30, 170);
        }
        // In trial mode the status from load_settings (days left, expired or invalid date) is
        // centered at x 160 near the bottom.
        if (this.trialMode) {
            g.drawString(this.statusMessage, 160, 210, 17);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void drawGame(Graphics graphics, Font font1, Font font2)
    // ---------------------------------------------------------------------------------------------
    {
        // Without a started game this draws the mode picker; its rows follow gameModeNames and the
        // extra Back row, as in handlePlayKey.
        if (!this.start_cursor_move) {
            graphics.setFont(font1);
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            graphics.translate(72, 0);
            graphics.drawRegion(this.backgroundImage, 72, 0, 18, 54, 0, 0, 0, 20);
            graphics.setColor(48, 21, 107);
            graphics.fillRect(12, 91, 152, 108);
            graphics.setColor(0, 255, 255);
            graphics.drawRect(12, 91, 152, 108);
            graphics.drawRect(13, 92, 150, 106);
            final int nx2 = 88 + 3 * font1.charWidth('G');
            graphics.setColor(0, 255, 255);
            graphics.setFont(font2);
            int ty = drawMenuItem(graphics, "Gameplay Mode", "", nx2, 96, font2, font1);
            graphics.setFont(font1);
            ty += 5;
            for (int j = 0; j < this.gameModeNames.length; ++j) {
                setSelectionColor(graphics, j, this.menuIndex);
                ty = drawMenuItem(graphics, this.gameModeNames[j], "", nx2, ty, font2, font1);
            }
            setSelectionColor(graphics, this.gameModeNames.length, this.menuIndex);
            ty += 5;
            drawMenuItem(graphics, "(Back)", "", nx2, ty, font2, font1);
        } else {
            // Resets the translation to the screen origin, since other screens leave the origin
            // shifted.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(0);
            try {
                graphics.setFont(font1);
                // The board draws itself with the cursor, tool state and drawing style.
                this.cellData.paint(graphics, this.cursorCol, this.cursorRow, font2, font1, this.menuTool, this.model.plainStyle);
                // The toolbar is drawn after the board so it covers the area under the grid.
                this.drawToolbar(graphics, font1, font2);
                if (this.strip_visible) {
                    final int height = this.getHeight();
                    // Strip position uses a fixed 12 columns, the column count every mode passes
                    // to BubbleBoard.
                    final int drawX = this.cellData.cellWidth * 12 + 5;
                    this.getWidth();
                    final int stripWidth = 320 - drawX;
                    graphics.setColor(192, 192, 192);
                    graphics.fillRect(drawX, 0, stripWidth, height);
                    // Divider height is four cells up from the bottom; with height 240 and
                    // cellHeight 16, y5 is 176 and the lines reach 176 + 16 + 4 = 196.
                    final int y5 = 0 + (height - this.cellData.cellHeight * 4);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(drawX - 1, 0, drawX - 1, y5 + this.cellData.cellHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.setColor(255, 255, 255);
                    // Fixed frame near the bottom-right corner, placed for a 320x240 screen.
                    graphics.drawRect(237, 220, 83, 20);
                    graphics.drawRect(236, 219, 82, 19);
                    graphics.drawLine(drawX, 0, drawX, y5 + this.cellData.cellHeight + 4);
                    graphics.drawLine(0, y5 + this.cellData.cellHeight + 4, drawX, y5 + this.cellData.cellHeight + 4);
                    graphics.drawLine(drawX + 1, 0, drawX + 1, y5 + this.cellData.cellHeight + 4);
                    graphics.drawLine(0, y5 + this.cellData.cellHeight + 4 + 1, drawX, y5 + this.cellData.cellHeight + 4 + 1);
                    // The key help picture follows the control setting, arrow or keypad layout.
                    final Image controlsImage = this.model.arrowControls ? this.arrowKeysImage : this.nokiaKeysImage;
                    graphics.drawImage(controlsImage, drawX + 1, 0, 20);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(drawX + 1, 0, drawX + 1, 239);
                    // Line under the board, from its cell height, row count and top offset.
                    final int boardBottom = this.cellData.cellHeight * this.cellData.rows + 4 + this.cellData.topOffset;
                    graphics.drawLine(0, boardBottom, drawX + 1, boardBottom);
                    graphics.setColor(0, 0, 0);
                }
                if (this.gameOver) {
                    // Game-over label centered vertically in 208 pixels; with a 14-pixel font its
                    // top is at y 97.
                    this.drawLabelBox(false, graphics, font2, 50, (208 - font2.getHeight()) / 2, false, " Game Over ", 0, 0, 0, 0, 0, 0);
                }
                graphics.setColor(0, 0, 0);
                graphics.setFont(font2);
                // Mode 7 adds the game-over menu over the finished board.
                if (this.modePlay == 7) {
                    this.drawGameOver(graphics, font1, font2);
                }
            } catch (Exception e) {
                // A drawing exception is shown as text near the bottom so the screen still paints.
                graphics.drawString(String.valueOf(e.getMessage()), 30, 230, 0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void checkHiScoreIfNeeded()
    // ---------------------------------------------------------------------------------------------
    {
        // Once flag_view_hs is set, the table screen stops reloading settings on each paint.
        if (this.flag_view_hs != null) {
            return;
        }
        // A failed reload is ignored; the tables keep their current contents.
        try {
            this.load_settings();
        } catch (Exception _ex) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void restoreSavedGame(KeyValueStore store)
    // ---------------------------------------------------------------------------------------------
    {
        // Sets flag_view_hs so the table screen does not reload settings on each paint.
        this.flag_view_hs = new StringBuffer().append(this.model.hiScoreName).append(":").append(this.model.hiScore).toString();
        // Restores only when the record marks a saved game; dirty is cleared so the same save is
        // not restored again.
        if (this.model.dirty) {
            this.start_cursor_move = true;
            this.model.dirty = false;
            // Keys match those written by save_settings; each read has a default for a missing
            // key.
            this.cursorCol = store.readInt("xx", 0);
            this.cursorRow = store.readInt("yy", 0);
            this.model.gameState = store.readValue("savedgame");
            this.model.savedRows = store.readInt("savedgame_rows", -1);
            // "savedgame_cols" holds the board level, as written by save_settings.
            this.model.currentLevel = store.readInt("savedgame_cols", -1);
            this.model.savedMode = store.readInt("savedgame_mode", 0);
            this.model.gameMode = this.model.savedMode;
            // Board size comes from the saved mode, using the same table as startNewGame.
            switch (this.model.gameMode) {
                default: {
                    break;
                }
                case 3: {
                    this.cellData = new BubbleBoard(12, 25, 6);
                    break;
                }
                case 2: {
                    this.cellData = new BubbleBoard(12, 12, 6);
                    break;
                }
                case 1: {
                    this.cellData = new BubbleBoard(12, 25, 3);
                    break;
                }
                case 0: {
                    this.cellData = new BubbleBoard(12, 12, 3);
                    break;
                }
            }
            for (int l = 0; l < this.cellData.rows; ++l) {
                for (int k = 0; k < this.cellData.cols; ++k) {
                    // Reads every other character of the saved string and subtracts 48 ('0'); with
                    // 12 columns, cell (row 1, col 3) comes from position 30.
                    this.cellData.grid[l][k] = this.model.gameState.charAt(2 * (k + l * this.cellData.cols)) - 48;
                }
            }
            // The saved seed becomes the save id, the last play time and the board's seed, so
            // replaying the restored game starts from the same layout.
            this.model.currentSaveId = this.model.lastPlayTime = store.readLong("randseed", 0L);
            this.cellData.random = new Random(this.model.currentSaveId);
            this.seed = this.model.currentSaveId;
            this.cellData.seed = this.model.lastPlayTime;
            this.model.savedRandomCalls = store.readInt("randcount", 0);
            // Draws and discards as many numbers as the saved game had used, so later draws
            // continue the saved sequence; a count of 37 means 37 nextInt calls.
            for (int k = 0; k < this.model.savedRandomCalls; ++k) {
                this.cellData.random.nextInt();
            }
            this.cellData.randomCalls = this.model.savedRandomCalls;
            this.cellData.level = this.model.currentLevel;
            this.model.savedScore = store.readInt("savedgame_score", 0);
            this.cellData.score = this.model.savedScore;
            // Used flags are read from "pow_used" plus the index, and default to unused.
            this.model.savedToolsUsed = new boolean[BubbleState.typeNames.length];
            for (int k = 0; k < BubbleState.typeNames.length; ++k) {
                this.model.savedToolsUsed[k] = store.readBoolean(new StringBuffer().append("pow_used").append(k).toString(), false);
            }
            for (int k = 0; k < BubbleState.typeNames.length; ++k) {
                this.menuTool.used[k] = this.model.savedToolsUsed[k];
            }
            // Toolbar mode, armed tool, toolbar cursor and pick count are restored into menuTool
            // so play resumes as it was.
            this.model.toolbarMode = store.readBoolean("toolbarmode", false);
            this.menuTool.active = this.model.toolbarMode;
            this.model.hoverIndex = store.readInt("selectedtool", -1);
            this.menuTool.lastIndex = this.model.hoverIndex;
            this.model.selectedIndex = store.readInt("curtool", -1);
            this.menuTool.selectedIndex = this.model.selectedIndex;
            this.model.savedPickCount = store.readInt("rem_fire", 0);
            this.menuTool.pickCount = this.model.savedPickCount;
            for (int k = 0; k < BubbleState.typeNames.length; ++k) {
                this.menuTool.used[k] = this.model.savedToolsUsed[k];
            }
            // Saved picks are read in order; their count comes from "rem_fire", which
            // save_settings takes from menuTool.pickCount.
            for (int k = 0; k < this.model.savedPickCount; ++k) {
                this.model.savedPickCols[k] = store.readInt(new StringBuffer().append("save_fire").append(k).append("_x").toString(), -1);
                this.model.savedPickRows[k] = store.readInt(new StringBuffer().append("save_fire").append(k).append("_y").toString(), -1);
            }
            for (int k = 0; k < this.model.savedPickCount; ++k) {
                this.menuTool.pickCols[k] = this.model.savedPickCols[k];
                this.menuTool.pickRows[k] = this.model.savedPickRows[k];
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private long nowMillis()
    // ---------------------------------------------------------------------------------------------
    {
        // Stores the clock as the current game's seed, which save_current_game later copies, and
        // returns it for the new board.
        this.seed = System.currentTimeMillis();
        return this.seed;
    }

    // ---------------------------------------------------------------------------------------------
    private void load_settings()
    // ---------------------------------------------------------------------------------------------
    {
        // Each step sets mediaPath to a marker, so the constructor's catch can show how far
        // loading got.
        this.mediaPath = "1";
        final String data = AppInfo.loadRecord();
        this.mediaPath = "2";
        final KeyValueStore store = new KeyValueStore(data);
        this.mediaPath = "3";
        // The expired flag is OR-ed with its current value, so once set in memory it cannot be
        // cleared by loading.
        this.expired = store.readBoolean("exp", this.expired) || this.expired;
        this.model.gameMode = store.readInt("gamemode", this.model.gameMode);
        this.mediaPath = "4";
        this.model.volume = store.readInt("volume", this.model.volume);
        this.mediaPath = "5";
        this.model.plainStyle = store.readBoolean("drawstyle", this.model.plainStyle);
        this.mediaPath = "6";
        // The arrow-controls setting is kept under the key "softkeyexit".
        this.model.arrowControls = store.readBoolean("softkeyexit", this.model.arrowControls);
        this.mediaPath = "7";
        this.model.soundEnabled = store.readBoolean("sound", this.model.soundEnabled);
        this.mediaPath = "g";
        this.model.hiScoreName = store.readValue("hiscorename");
        this.mediaPath = "f";
        // A missing high score reads as -123.
        this.model.hiScore = store.readInt("hiscore", -123);
        this.mediaPath = "e";
        this.model.saveLabel = store.readValue("savegamename");
        this.mediaPath = "d";
        this.model.currentSaveId = store.readLong("savegamenum", -1L);
        this.mediaPath = "c";
        this.model.dirty = store.readBoolean("gamesaved", false);
        this.mediaPath = "b";
        this.model.playerName = store.readValue("regcode");
        // "db" holds the trial expiry time in latestScoreId, and "lastrun" holds the last time
        // settings were saved in latestSaveId.
        this.model.latestScoreId = store.readLong("db", -1L);
        this.model.latestSaveId = store.readLong("lastrun", -1L);
        // A missing last-run time is set to now, so the clock check below has a value.
        if (this.model.latestSaveId == -1L) {
            this.model.latestSaveId = Calendar.getInstance().getTime().getTime();
        }
        this.mediaPath = "a";
        try {
            // Eight tables, a score and a saved-game table for each of four modes; the inner bound
            // uses the selected table's length for all eight.
            for (int i = 0; i < 8; ++i) {
                // Each entry is read with its current value as the default, so missing keys leave
                // the built-in table contents.
                for (int j = 0; j < this.model.tables[this.model.selectedSlot].scores.length; ++j) {
                    this.model.tables[i].names[j] = store.readString(new StringBuffer().append(i).append("_hi_name").append(j).toString(), this.model.tables[i].names[j]);
                    this.model.tables[i].scores[j] = store.readInt(new StringBuffer().append(i).append("_hi_score").append(j).toString(), this.model.tables[i].scores[j]);
                    this.model.tables[i].savedAt[j] = store.readLong(new StringBuffer().append(i).append("_hi_seed").append(j).toString(), this.model.tables[i].savedAt[j]);
                    this.model.tables[i].lines[j] = store.readInt(new StringBuffer().append(i).append("_hi_mode").append(j).toString(), this.model.tables[i].lines[j]);
                }
            }
        } catch (Exception ex) {
            this.diag = new StringBuffer().append("(1):").append(ex.toString()).toString();
        }
        // Registration is checked before the trial logic, so a valid code clears trialMode and
        // skips the date checks.
        this.checkRegistration();
        if (this.trialMode) {
            // No record, or no expiry time, counts as a first run and starts the trial period.
            if (data.equalsIgnoreCase("no-recs") || this.model.latestScoreId == -1L) {
                final Calendar calendar = Calendar.getInstance();
                final Date today = calendar.getTime();
                this.diag = new StringBuffer().append(today.toString()).append(" ").append(today.getTime()).toString();
                final Date expiry = new Date();
                // Expiry is seven days of 86,400,000 ms each (604,800,000 ms) after now.
                expiry.setTime(today.getTime() + 86400000L * 7L);
                this.diag = new StringBuffer().append(this.diag).append("->expiry:<-").append(expiry.toString()).toString();
                // The expiry is saved right away so later runs count down from this first run.
                this.model.latestScoreId = expiry.getTime();
                this.save_settings();
                // firstRun stays set for this session and keeps expired false in later loads.
                this.firstRun = true;
            } else {
                final Date _today = new Date();
                final Date expiration = new Date();
                final Calendar rightnow = Calendar.getInstance();
                expiration.setTime(this.model.latestScoreId);
                _today.setTime(this.model.latestSaveId);
                final long dayMillis = 86400000L;
                final Date today2 = rightnow.getTime();
                this.diag = new StringBuffer().append("today:").append(today2.toString()).append(" ->expiry:<-").append(expiration.toString()).toString();
                final boolean expiredAlready = this.expired;
                // Not expired while now is on or before the expiry and no expiry was recorded;
                // latestSaveId cannot be -1 here because it was filled above.
                if (today2.getTime() <= expiration.getTime() && !this.expired || this.model.latestSaveId == -1L || this.model.latestScoreId == -1L) {
                    // Whole days left, rounded down by integer division: 2.5 days left shows 2.
                    this.daysRemaining = (int)((expiration.getTime() - today2.getTime()) / dayMillis);
                    this.statusMessage = new StringBuffer().append("(2)Trial Version ").append(this.daysRemaining).append(" days remaining.").toString();
                } else {
                    this.diag = new StringBuffer().append("EXPIRED!!!-- ").append(this.diag).append("->").toString();
                    this.expired = true;
                    this.statusMessage = "(1)Trial Version Expired. Please buy now.";
                }
                // A clock set earlier than the last run, or a negative day count, marks the trial
                // expired with an invalid-date message.
                if (this.daysRemaining < 0 || today2.getTime() < _today.getTime()) {
                    this.statusMessage = "(3)Error - Invalid Date. Registration Needed";
                    this.expired = true;
                }
                // Within the session that began the trial, expiry is cleared after the checks.
                if (this.firstRun) {
                    this.expired = false;
                }
                // Saves only when this load changed the state to expired, so the flag is stored
                // once.
                if (!expiredAlready && this.expired) {
                    this.save_settings();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void save_settings()
    // ---------------------------------------------------------------------------------------------
    {
        // Starts from an empty store and writes every key, so the record holds only what is
        // written here.
        final KeyValueStore store = new KeyValueStore("");
        store.writeBoolean("exp", this.expired);
        store.writeLong("db", this.model.latestScoreId);
        store.writeInt("volume", this.model.volume);
        store.writeInt("gamemode", this.model.gameMode);
        // Booleans are written as 1 or 0 ints; load_settings reads them back through readBoolean.
        store.writeInt("softkeyexit", this.model.arrowControls ? 1 : 0);
        store.writeInt("sound", this.model.soundEnabled ? 1 : 0);
        store.writeInt("drawstyle", this.model.plainStyle ? 1 : 0);
        store.writeString("hiscorename", this.model.hiScoreName);
        store.writeInt("hiscore", this.model.hiScore);
        store.writeString("savegamename", this.model.saveLabel);
        store.writeLong("savegamenum", this.model.currentSaveId);
        store.writeString("regcode", this.model.playerName);
        // While expired the last-run time stays frozen, so moving the clock back later is still
        // caught by load_settings.
        if (!this.expired) {
            this.model.latestSaveId = Calendar.getInstance().getTime().getTime();
        }
        store.writeLong("lastrun", this.model.latestSaveId);
        // Game snapshot keys are written only while model.dirty is set by save_current_game;
        // restoreSavedGame clears it.
        if (this.model.dirty) {
            store.writeInt("xx", this.cursorCol);
            store.writeInt("yy", this.cursorRow);
            store.writeInt("gamesaved", this.model.dirty ? 1 : 0);
            store.writeInt("randcount", this.model.savedRandomCalls);
            store.writeLong("randseed", this.model.currentSaveId);
            store.writeString("savedgame", this.model.gameState);
            store.writeInt("savedgame_rows", this.model.savedRows);
            store.writeInt("savedgame_cols", this.model.currentLevel);
            store.writeInt("savedgame_mode", this.model.savedMode);
            store.writeInt("savedgame_score", this.model.savedScore);
            for (int m = 0; m < BubbleState.typeNames.length; ++m) {
                store.writeInt(new StringBuffer().append("pow_used").append(m).toString(), this.model.savedToolsUsed[m] ? 1 : 0);
            }
            store.writeInt("toolbarmode", this.model.toolbarMode ? 1 : 0);
            store.writeInt("selectedtool", this.model.hoverIndex);
            store.writeInt("curtool", this.model.selectedIndex);
            store.writeInt("curtool", this.model.selectedIndex);
            // The pick count and pick cells come from the live menuTool, while the loop bound
            // comes from model.savedPickCount.
            store.writeInt("rem_fire", this.menuTool.pickCount);
            for (int m = 0; m < this.model.savedPickCount; ++m) {
                store.writeInt(new StringBuffer().append("save_fire").append(m).append("_x").toString(), this.menuTool.pickCols[m]);
                store.writeInt(new StringBuffer().append("save_fire").append(m).append("_y").toString(), this.menuTool.pickRows[m]);
            }
        }
        // All eight tables are written with the same entry count, mirroring the loop in
        // load_settings.
        for (int m = 0; m < 8; ++m) {
            for (int n = 0; n < this.model.tables[this.model.selectedSlot].scores.length; ++n) {
                store.writeString(new StringBuffer().append(m).append("_hi_name").append(n).toString(), this.model.tables[m].names[n]);
                store.writeInt(new StringBuffer().append(m).append("_hi_score").append(n).toString(), this.model.tables[m].scores[n]);
                store.writeLong(new StringBuffer().append(m).append("_hi_seed").append(n).toString(), this.model.tables[m].savedAt[n]);
                store.writeInt(new StringBuffer().append(m).append("_hi_mode").append(n).toString(), this.model.tables[m].lines[n]);
            }
        }
        // Writes the store built above to persistent storage.
        store.save();
    }

    // ---------------------------------------------------------------------------------------------
    public final void resetToMenu()
    // ---------------------------------------------------------------------------------------------
    {
        // Public entry for returning to the main menu with the cursor on the first item.
        this.modePlay = 0;
        this.menuIndex = 0;
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private void promptSaveName()
    // ---------------------------------------------------------------------------------------------
    {
        // Purpose 1 routes the entered name to saveGameNamed through onTextEntered.
        this.registrationForm.promptForName(this, "Saved Game Name", 1);
    }

    // ---------------------------------------------------------------------------------------------
    private void checkHiScore(int score)
    // ---------------------------------------------------------------------------------------------
    {
        // peek at hi-scores to see if we achieved a score high enough to
        // prompt the user to record it
        if (this.model.tables[this.model.gameMode * 2].qualifies(score)) {
            // Purpose 0 routes the entered name to recordHiScore; a score that does not qualify
            // gets no prompt.
            this.registrationForm.promptForName(this, "Player Name", 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void saveGameNamed(String name)
    // ---------------------------------------------------------------------------------------------
    {
        // The name, or "null", is kept in diag before the add is tried.
        this.diag = name == null ? "null" : name;
        try {
            // The saved-game table for the current mode gets the board's seed and mode, so the
            // table screen can replay it; the record is then saved.
            this.model.tables[this.model.gameMode * 2 + 1].addEntry(this.cellData.seed, this.model.gameMode, name);
            this.save_settings();
        } catch (Exception ex) {
            this.diag = new StringBuffer().append(this.model.lastMessage).append("\n").append(ex.toString()).toString();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void recordHiScore(String name)
    // ---------------------------------------------------------------------------------------------
    {
        try {
            // Inserts score, seed and mode into the current mode's score table, then writes the
            // record.
            this.model.tables[this.model.gameMode * 2].insertSorted(this.getScore(), this.cellData.seed, this.model.gameMode, name);
            this.save_settings();
        } catch (Exception ex) {
            this.diag = new StringBuffer().append(this.model.lastMessage).append("\n").append(ex.toString()).toString();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public final void onTextEntered(String text, int purpose)
    // ---------------------------------------------------------------------------------------------
    {
        // Logs the callback into diag before routing it; a purpose other than 0 or 1 is only
        // logged.
        this.diag = new StringBuffer().append("on_get_name(").append(text).append(",p:").append(purpose).append(") ").append(this.diag).toString();
        // Purpose 0 is a player name for the score table, purpose 1 a saved-game name.
        if (purpose == 0) {
            this.recordHiScore(text);
        } else if (purpose == 1) {
            this.saveGameNamed(text);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void getDeviceCode()
    // ---------------------------------------------------------------------------------------------
    {
        // A missing property becomes the text "null", so the evaluation below always has input.
        this.deviceId = System.getProperty("com.nokia.mid.imei");
        if (this.deviceId == null) {
            this.deviceId = "null";
        }
        // The expected registration code is computed from the device value with Evaluator and kept
        // in computedCode for checkRegistration.
        this.computedCode = Evaluator.evaluate(this.deviceId, "i 0 == 223 * key + c 2 * +");
    }

    // ---------------------------------------------------------------------------------------------
    private void checkRegistration()
    // ---------------------------------------------------------------------------------------------
    {
        // Recomputes the expected code on each check, then compares it with the stored one.
        this.getDeviceCode();
        // With no stored code trialMode and expired stay as they are.
        if (this.model.playerName != null && this.model.playerName.length() > 0) {
            // An exact string match unlocks the full game and clears expiry.
            if (this.computedCode.compareTo(this.model.playerName) == 0) {
                this.trialMode = false;
                this.expired = false;
            } else {
                this.trialMode = true;
                this.expired = true;
                // A wrong code marks the trial expired and saves that at once.
                this.save_settings();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    public final void registerCode(String code)
    // ---------------------------------------------------------------------------------------------
    {
        // An empty or null code changes nothing; either way the screen returns to the main menu.
        if (code != null && code.length() != 0) {
            try {
                this.model.playerName = code;
                this.diag = this.model.playerName;
                this.checkRegistration();
            } catch (Exception e1) {
                this.diag = new StringBuffer().append("e1:").append(e1.toString()).toString();
            }
            try {
                this.save_settings();
            } catch (Exception e2) {
                this.diag = new StringBuffer().append("e2:").append(e2.toString()).toString();
            }
        }
        // Returns to the main menu so the title screen shows the new registration status.
        this.modePlay = 0;
        this.menuIndex = 0;
        this.repaint();
    }

    // ---------------------------------------------------------------------------------------------
    private void removeCommands()
    // ---------------------------------------------------------------------------------------------
    {
        // MIDP ignores removeCommand for a command not on the screen, so this can run in any
        // state.
        this.removeCommand(this.endGameCommand);
        this.removeCommand(this.mainMenuCommand);
        this.removeCommand(this.undoCommand);
        this.removeCommand(this.saveAndExitCommand);
    }

    // ---------------------------------------------------------------------------------------------
    private void showGameOverMenu()
    // ---------------------------------------------------------------------------------------------
    {
        // Opens the game-over menu once per finished game; a failure is ignored.
        try {
            // gameOverPending limits this to the first call after each game over; shootBubble,
            // applyTool and handlePlayKey set it again.
            if (this.gameOver && this.gameOverPending) {
                this.gameOverPending = false;
                // Acts only from the board (mode 1); the path matches FIRE after game over in
                // handlePlayKey: remove commands, offer a score entry, then mode 7.
                if (this.modePlay != 7 && this.modePlay == 1) {
                    this.modePlay = 0;
                    this.menuIndex = 0;
                    this.removeCommands();
                    this.flag_view_hs = null;
                    this.checkHiScore(this.getScore());
                    this.modePlay = 7;
                    this.repaint();
                }
            }
        } catch (Exception _ex) {
        }
        // Drops the reference to the loader thread, which has no further use once a game has
        // ended.
        this.loadThread = null;
    }

    // ---------------------------------------------------------------------------------------------
    private void showRegistration()
    // ---------------------------------------------------------------------------------------------
    {
        // Passing true asks the registration form for its purchase flow, unlike the main-menu
        // item, which passes false.
        this.registrationForm.checkRegistration(true, this, this.model.playerName);
    }

    /**
     * Set by the loader thread after loadImages; paint and the main-menu handler wait on it.
     */
    boolean imagesLoaded;
    boolean show_ip_random_msg;
    /**
     * Thread started once by prepareLoad to load images.
     */
    Thread loadThread;
    /**
     * Trial expiry in memory; load_settings only sets it, and checkRegistration clears it on a
     * valid code.
     */
    boolean expired;
    boolean firstRun;
    /**
     * Line shown on the title screen in trial mode, set by load_settings.
     */
    String statusMessage;
    int daysRemaining;
    /**
     * Rows in the table shown on the score screen, set during drawHiScores.
     */
    int menuSize;
    /**
     * Cursor column and row on the board, kept inside the grid by handlePlayKey.
     */
    int cursorCol;
    int cursorRow;
    private SoundPlayer soundPlayer;
    private BubbleDropGameMidlet parent;
    /**
     * Labels of sounds that loaded and of those that threw MediaException, filled by scanMedia.
     */
    protected String[] loadedItems;
    protected String[] unloadedItems;
    protected int item_count;
    private boolean mediaLoaded;
    private Command endGameCommand;
    private Command mainMenuCommand;
    private Command saveAndExitCommand;
    private Command undoCommand;
    /**
     * Current board; replaced by startNewGame and restoreSavedGame.
     */
    BubbleBoard cellData;
    Image acidImage;
    Image fireImage;
    Image bombImage;
    Image backgroundImage;
    Image nextButton;
    Image prevButton;
    Image arrowKeysImage;
    Image nokiaKeysImage;
    Image[] menuImages;
    /**
     * Cursor in whichever menu is shown; keyPressed resets it to 0 on a mode change.
     */
    int menuIndex;
    String[] menuImageNames;
    KeyEntryListener registrationForm;
    KeyEntryListener supportForm;
    /**
     * Stops prepareLoad from starting a second loader thread.
     */
    boolean loopImageLoad;
    boolean hintShown;
    /**
     * Mode seen by the previous key press, used to reset menuIndex when the mode changes.
     */
    int lastMode;
    int gameModeCount;
    String[] gameModeNames;
    /**
     * True when the board has no moves left or End Game was chosen.
     */
    boolean gameOver;
    public ScoreStore model;
    /**
     * False shows the mode picker in mode 1; true shows the board and routes keys to the cursor.
     */
    boolean start_cursor_move;
    /**
     * Enables the right-hand strip and moves the toolbar down 11 pixels.
     */
    boolean strip_visible;
    /**
     * Tool state: armed tool, used flags, toolbar cursor and fire picks.
     */
    BubbleState menuTool;
    /**
     * Screen mode: 0 menu, 1 play, 2 options, 3 help, 4 tables, 7 game-over menu.
     */
    int modePlay;
    String[] toolNames;
    /**
     * Diagnostic text and progress marker; commandAction also reads it as a success flag when
     * saving.
     */
    String diag;
    /**
     * Null makes the table screen reload settings on each paint; only restoreSavedGame sets it.
     */
    String flag_view_hs;
    /**
     * Seed of the current game, copied to model.currentSaveId when saving.
     */
    long seed;
    /**
     * One-character progress marker set while load_settings runs.
     */
    public String mediaPath;
    String computedCode;
    String deviceId;
    /**
     * True until a stored code matches; blocks replay, sound and volume changes, and undo.
     */
    boolean trialMode;
    /**
     * Allows one game-over menu per finished game.
     */
    boolean gameOverPending;
}
