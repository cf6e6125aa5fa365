/*
 * Shows the skill tree as a grid, lets the player stage skill upgrades, and binds learned skills
 * to hotkeys. load fills the shared SkillBoardState from a stream and puts the screen into state
 * 7. After that, onKey changes the cursor, the pending levels, the menu and the screen state, and
 * paint redraws everything from that same board. Raised levels sit in addedLevels against a copy
 * of the skill points until the save item sends them as one message. Reset throws the staged
 * levels away instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every board access uses row and column as the cursor, so those must index a cell inside layout,
 * skillIds, levels, addedLevels and names.
 */
public final class SkillScreen {
	private SkillBoardState board;
	/**
	 * Null while the grid itself has focus (state 7); holds the main menu or the hotkey submenu
	 * while a menu is open.
	 */
	private String[] menuItems = null;
	GameCanvas canvas;
	
	public SkillScreen(GameCanvas gameCanvas) {
		canvas = gameCanvas;
		this.board = gameCanvas.hud.skillBoard;
	}
	public final void paint() {
		board.timer--;
		// Uses the largest square cell that fits both ways after a 5-pixel margin; e.g. a 240x320
		// screen with 6 columns and 8 rows gives min(235/6, 315/8) = min(39, 39) = 39, so halfCell
		// is 19.
		board.cellSize = (byte) Math.min(((GameCanvas.screenWidth - 5) / board.layout[0].length),
				((GameCanvas.screenHeight - 5) / board.layout.length));
		board.halfCell = (byte) (board.cellSize / 2);
		// Centres the grid, with the last cell counted as half wide; with the numbers above, (240
		// - 39*5 - 19) / 2 = 13.
		int gridX = (GameCanvas.screenWidth - board.cellSize * (board.layout[0].length - 1) - board.halfCell) / 2;
		int gridY = (GameCanvas.screenHeight - board.cellSize * (board.layout.length - 1) - board.halfCell) / 2;
		byte pass = 0;
		canvas.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
		canvas.drawTitle("Скилл" + board.points, 10, 4, Graphics.TOP | Graphics.LEFT, 2);
		// first pass draws the links between skills, second pass draws the cells on top
		for (; pass < 2; pass++) {
			for (byte y = 0; y < board.layout.length; y++) {
				for (byte x = 0; x < board.layout[y].length; x++) {
					int s;
					// Zero layout cells are empty slots with no skill, link or icon.
					if ((s = board.layout[y][x]) == 0)
						continue;
					if (pass == 1) {
						board.drawCell(0, gridX, x, 0, gridY, y, 2);
						canvas.drawSkillIcon(gridX + (board.halfCell - 15) / 2 + board.cellSize * x, gridY
								+ (board.halfCell - 15) / 2 + board.cellSize * y, board.skillIds[y][x],
								board.levels[y][x] + board.addedLevels[y][x] == 0);
						boolean slotCleared = false;
						// Scans the four slots of the current hotkey page for a skill entry (type
						// 0) holding this cell's skill; only the first match counts.
						for (byte slot = canvas.hotkeyPage; slot < 4 + canvas.hotkeyPage; slot++) {
							if (canvas.player.hotkeys[slot][1] != 0)
								continue;
							if (canvas.player.hotkeys[slot][0] != board.skillIds[y][x])
								continue;
							// Only learned levels are checked here, so a skill with staged levels
							// alone is still taken off its hotkey.
							if (board.levels[y][x] == 0) {
								// a skill without learned levels cannot stay on a hotkey
								slotCleared = true;
								canvas.player.hotkeys[slot][1] = -1;
								canvas.player.hotkeys[slot][0] = -1;
							} else {
								// Draws the slot's marker to the left of the cell, picking the
								// 5-pixel-wide frame from the sprite sheet by slot position.
								canvas.drawImageRegion(gridX + board.cellSize * x - 8,
										gridY + board.cellSize * y,
										5, 7, (17 + slot % 4) * 5, 0, canvas.images[5], Sprite.TRANS_NONE);
							}
							break;
						}
						// The refresh runs once, after the scan, and only if a slot was cleared.
						if (slotCleared) {
							canvas.player.refreshHotkeys();
						}
					} else {
						for (byte reqIndex = 0; reqIndex < 2; reqIndex++) {
							// Each skill has up to two prerequisites; -1 means that index is
							// unused.
							if ((s = PlayerData.requiredSkill(board.skillIds[y][x], reqIndex)) == -1)
								continue;
							for (byte linkRow = 0; linkRow < board.skillIds.length; linkRow++) {
								for (byte linkCol = 0; linkCol < board.skillIds[linkRow].length; linkCol++) {
									if (s == board.skillIds[linkRow][linkCol]) {
										board.drawLink(0, gridX, x, y, 0, gridY, linkCol, linkRow);
										// This break leaves only the column loop, so the row scan
										// goes on after a match.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		canvas.graphics.setColor(GameCanvas.colors[5][0]);
		canvas.graphics.drawString("Выставите кнопки 1/3/7/9",
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 20,
				Graphics.BOTTOM | Graphics.HCENTER);
		// Shows the total level, learned plus staged, over the skill's maximum.
		String levelText = "" + (board.levels[board.row][board.column] + board.addedLevels[board.row][board.column]);
		String infoText = "/" + PlayerData.maxLevel(board.skillIds[board.row][board.column]) + "  "
				+ board.names[board.row][board.column];
		int boxWidth = GameCanvas.font.stringWidth(infoText + levelText) + 4;
		int boxX = gridX + board.halfCell + board.cellSize * board.column;
		int boxY = gridY + board.cellSize * board.row - 20;
		// The box sits 20 pixels above the selected cell; it is clamped to the top edge and pulled
		// left so it ends 4 pixels before the right edge.
		if (boxY < 0) {
			boxY = 0;
		}
		if (boxX + boxWidth > GameCanvas.screenWidth) {
			boxX = GameCanvas.screenWidth - boxWidth - 4;
		}
		canvas.hud.drawPanel(canvas.panelFrame, boxX, boxY, boxWidth, 18);
		canvas.graphics.setColor(0);
		canvas.graphics.drawRect(boxX, boxY - 1, boxWidth, 18);
		canvas.graphics.setColor(GameCanvas.colors[5][0]);
		canvas.graphics.drawString(infoText, boxX + boxWidth - 2, boxY,
				Graphics.TOP | Graphics.RIGHT);
		// The level number is drawn in a different colour while the skill has staged levels.
		if (board.addedLevels[board.row][board.column] > 0) {
			canvas.graphics.setColor(GameCanvas.colors[1][0]);
		}
		canvas.graphics.drawString(levelText, boxX + 2, boxY, Graphics.TOP | Graphics.LEFT);
		// blinking cursor around the selected cell
		canvas.graphics.setColor(0xffff00);
		// frame / 3 % 2 flips between 0 and 1 every three frames, so the square moves in one pixel
		// and shrinks from 12 to 10 to make it pulse.
		canvas.graphics.drawRect(gridX + board.cellSize * board.column + AnimationClock.frame / 3 % 2 - 2,
				gridY + board.cellSize * board.row + AnimationClock.frame / 3 % 2 - 2,
				12 - ((AnimationClock.frame / 3 % 2) << 1), 12 - ((AnimationClock.frame / 3 % 2) << 1));
		// Any state other than 7 draws the menu, so menuItems must already be set there.
		if (canvas.currentScreen.state != 7) {
			canvas.hud.drawMenu(4, GameCanvas.screenHeight - menuItems.length * 20 - 6, canvas.hud.menuIndex, menuItems);
		}
		canvas.drawSoftKeys("Назад", canvas.currentScreen.state == 7 ? "Операция"
				: "");
	}
	protected final void load(DataInputStream dis) {
		try {
			canvas.player.skillPoints = dis.readByte();
			// Skill points are read before the board data, in the stream's order.
			board.read(dis, (byte) 1);
			board.column = 0;
			// The loop keeps overwriting column, so the cursor starts on the rightmost non-empty
			// cell of the top row.
			for (byte col = 0; col < board.layout[0].length; col++) {
				if (board.layout[0][col] != 0) {
					board.column = col;
				}
			}
			board.row = 0;
			board.timer = 20;
			board.points = canvas.player.skillPoints;
			// State 7 is set last, so if reading throws the screen is not switched into grid mode.
			canvas.currentScreen.state = 7;
		} catch (Exception exception) {
		}
	}
	final void onKey(byte mode, int k) {
		if (mode == 7) {
			// Any grid key resets the board timer to 20; paint counts it down once a frame.
			board.timer = 20;
			switch (k) {
				case 1:
				case 2:
				case 3:
				case 4:
					this.board.moveCursor(k);
					return;
				case 5:
					upgradeSkill();
					return;
				case 6:
					if (canvas.currentScreen.state == 7) {
						this.canvas.hud.menuIndex = 0;
						this.menuItems = new String[]{
								"Описание", "Повышение", "Сброс", "Настройка",
								"Сохр"};
						canvas.currentScreen.state = 11;
					}
					break;
				case 7:
					board.clear();
					menuItems = null;
					canvas.currentScreen.close();
					break;
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM9:
					// Number keys 1, 3, 7 and 9 work only for a learned skill that is not passive.
					if (canEquip()) {
						// number keys 1/3/7/9 map to hotkey slots 0..3
						byte slotId = 0;
						switch (k) {
							case Canvas.KEY_NUM1:
								slotId = 0;
								break;
							case Canvas.KEY_NUM3:
								slotId = 1;
								break;
							case Canvas.KEY_NUM7:
								slotId = 2;
								break;
							case Canvas.KEY_NUM9:
								slotId = 3;
						}
						toggleSlot(slotId);
						return;
					}
					break;
			}
		} else if (mode == 11) {
			switch (k) {
				case 1:
					canvas.hud.menuIndex--;
					// At the top the index is clamped to 0 and the method returns at once.
					if (canvas.hud.menuIndex < 0) {
						canvas.hud.menuIndex = 0;
						return;
					}
					break;
				case 2:
					canvas.hud.menuIndex++;
					if (canvas.hud.menuIndex > menuItems.length - 1) {
						canvas.hud.menuIndex = (byte) (menuItems.length - 1);
					}
					break;
				case 5:
					switch (canvas.hud.menuIndex) {
						case 0:
							String manaText;
							byte skillId = board.skillIds[board.row][board.column];
							// The description uses learned plus staged levels, so staged upgrades
							// show before they are saved.
							byte level = (byte) (board.levels[board.row][board.column] + board.addedLevels[board.row][board.column]);
							String header = "" + PlayerData.title(skillId)
									+ "<LF>";
							String traits = ((PlayerData.isCharge(skillId) ? "Заряд"
									: "Строка")
									+ (PlayerData.targetsEnemies(skillId) ? "Враги" : "Друзья") + (PlayerData.targetMode(skillId) == 0 ? "Группа"
									: "Один"));
							String levelInfo = (header + "Уровень скиллов:"
									+ level + "/"
									+ PlayerData.maxLevel(skillId) + "<LF>");
							// For a skill not yet learned, the text adds the required level, each
							// prerequisite's name and level, and the mana cost at level 1.
							if (level == 0) {
								String requirements = (levelInfo + "Уровень:"
										+ PlayerData.requiredLevel(skillId)
										+ "<LF>");
								for (byte reqIndex = 0; reqIndex < 2; reqIndex++) {
									byte requiredId = (PlayerData.requiredSkill(
											board.skillIds[board.row][board.column], reqIndex));
									if (requiredId != -1) for (byte reqRow = 0; reqRow < board.skillIds.length; reqRow++) {
										for (byte reqCol = 0; reqCol < board.skillIds[reqRow].length; reqCol++) {
											if (requiredId == board.skillIds[reqRow][reqCol]) {
												requirements = ((requirements
																+ "Качнуть" + (reqIndex + 1) + ":" + board.names[reqRow][reqCol] + "("
																+ (PlayerData.requiredSkillLevel(
																									skillId,
																									reqIndex))
																		+ "Сорт"));
												break;
											}
										}
									}
								}
								manaText = (requirements + "Манна:" + canvas.player
										.manaCost(skillId, (byte) 1)
										+ "<LF>");
							} else
								manaText = (levelInfo + "Манна:" + canvas.player
										.manaCost(skillId, level)
										+ "<LF>");
							String withTime = (manaText + "Время"
									+ PlayerData.castTime(skillId) + "секунда");
							String withTraits = (withTime + "Описание:" + traits
									+ "<LF>");
							// The "<LF>" markers and the width of screen minus 10 are passed to
							// splitText; state 80 then shows the lines from the top.
							board.descriptionLines = canvas.splitText((withTraits + "Описание"
									+ board.descriptions[board.row][board.column]),
									GameCanvas.screenWidth - 10, true);
							canvas.currentScreen.state = 80;
							canvas.hud.skillBoard.scroll = 0;
							break;
						case 1:
							upgradeSkill();
							break;
						case 2:
							// Reset drops every staged level by swapping in a zeroed array of the
							// same shape and restores the point pool.
							board.addedLevels = (new byte[board.levels.length][board.levels[0].length]);
							board.points = canvas.player.skillPoints;
							canvas.currentScreen.state = 7;
							break;
						case 3:
							canvas.hud.menuIndex = 0;
							menuItems = new String[]{
										"Кнопка 1", "Кнопка 3", "Кнопка 7",
										"Кнопка 9"};
							canvas.currentScreen.state = 15;
							break;
						case 4:
							// If no points were spent, nothing is staged, so the screen just
							// closes without a message.
							if (board.points == canvas.player.skillPoints) {
								canvas.currentScreen.close();
								return;
							}
							try {
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bytes);
								dos.writeShort(4207);
								// first pass counts the raised skills, second writes id/level pairs
								byte count = 0;
								// The count must come before the pairs, so the first pass only
								// counts and writes it and the second writes the pairs; e.g. two
								// skills raised by 1 and 2 give the short, then 2, then id, 1, id,
								// 2.
								for (byte pass = 0; pass < 2; pass++) {
									for (byte row = 0; row < board.addedLevels.length; row++) {
										for (byte col = 0; col < board.addedLevels[row].length; col++) {
											if (board.addedLevels[row][col] > 0) {
												if (pass == 0) {
													count++;
												} else {
													dos.writeByte(board.skillIds[row][col]);
													dos.writeByte(board.addedLevels[row][col]);
												}
											}
										}
									}
									if (pass == 0) {
										dos.writeByte(count);
									}
								}
								NetworkConnection.send(bytes.toByteArray());
								dos.close();
							} catch (Exception exception) {}
							// The screen waits after a send, and also after a failure caught
							// above.
							canvas.currentScreen.setWaiting(true);
							break;
					}
					break;
				// Back from the menu returns to the grid and drops the menu items.
				case 7:
					menuItems = null;
					canvas.currentScreen.state = 7;
					break;
			}
		}
	}
	private void upgradeSkill() {
		// Checks run in a fixed order and the first failing one shows its message: category, max
		// level, prerequisites, required level against stat 14, then points.
		if (PlayerData.category(board.skillIds[board.row][board.column]) == 91
				|| PlayerData.category(board.skillIds[board.row][board.column]) == 92) {
			canvas.currentScreen.showMessage("Не могут скилы обновленяться",
					(byte) 7);
		} else if ((board.levels[board.row][board.column] + board.addedLevels[board.row][board.column]) >= PlayerData
				.maxLevel(board.skillIds[board.row][board.column])) {
			canvas.currentScreen.showMessage("Уровень максимальный",
					(byte) 7);
		} else if (((PlayerData.requiredSkill(board.skillIds[board.row][board.column], (byte) 0) != -1) || (PlayerData
					.requiredSkill(board.skillIds[board.row][board.column], (byte) 1) != -1))) {
			// at least one prerequisite skill must have reached its required level
			boolean prerequisiteMet = false;
			// One prerequisite at its required level is enough; staged levels count, so upgrades
			// can chain within one session.
			for (byte reqIndex = 0; reqIndex < 2; reqIndex++) {
				byte requiredId;
				if ((requiredId = PlayerData.requiredSkill(board.skillIds[board.row][board.column],
						reqIndex)) != -1) {
					for (byte row = 0; row < board.skillIds.length; row++) {
						for (byte col = 0; col < board.skillIds[row].length; col++) {
							if (requiredId == board.skillIds[row][col]) {
								if ((board.levels[row][col]
										+ board.addedLevels[row][col]) >= PlayerData
										.requiredSkillLevel(board.skillIds[board.row][board.column],
												reqIndex)) {
									prerequisiteMet = true;
								}
								break;
							}
						}
					}
				}
			}
			if (!prerequisiteMet) {
				canvas.currentScreen.showMessage(
						"Не соответствует веточной системе скилов",
						(byte) 7);
			} else if (PlayerData.requiredLevel(board.skillIds[board.row][board.column]) > canvas.player
					.stat((byte) 14)) {
				canvas.currentScreen.showMessage("Недостаточно очков",
						(byte) 7);
			} else if (board.points <= 0) {
				canvas.currentScreen.showMessage("Отсуствие очков", (byte) 7);
			} else {
				// A successful upgrade only stages a level and takes a point; nothing is sent
				// until the save item runs.
				board.points--;
				board.addedLevels[board.row][board.column]++;
			}
		} else if (PlayerData.requiredLevel(board.skillIds[board.row][board.column]) > canvas.player
				.stat((byte) 14)) {
			canvas.currentScreen.showMessage("Недостаточно очков",
					(byte) 7);
		} else if (board.points <= 0) {
			canvas.currentScreen.showMessage("Отсуствие очков", (byte) 7);
		} else {
			board.points--;
			board.addedLevels[board.row][board.column]++;
		}
	}
	final boolean canEquip() {
		// Only learned levels count, so a skill with staged levels only cannot go on a hotkey yet.
		if (board.levels[board.row][board.column] <= 0) {
			canvas.currentScreen.showMessage("Один или больше навыков",
					(byte) 7);
			return false;
		}
		if (board.names[board.row][board.column]
				.endsWith("(пассив)")) {
			canvas.currentScreen.showMessage("Паасывные навыки не могут выставляться на хот кей панель",
					(byte) 7);
			return false;
		}
		return true;
	}
	public final void toggleSlot(byte slotId) {
		// Slot ids 0..3 are offset by the current hotkey page.
		byte slot = (byte)(slotId+canvas.hotkeyPage);
			// Pressing the key of a slot that already holds this skill clears it; otherwise the
			// slot is overwritten with the skill at its learned level.
			if (canvas.player.hotkeys[slot][1] == 0
					&& canvas.player.hotkeys[slot][0] == board.skillIds[board.row][board.column])
				canvas.player.removeHotkey(slot, slot);
			else
				canvas.player.assignHotkey(slot, board.skillIds[board.row][board.column],
						(byte) 0, board.levels[board.row][board.column],
						(byte)-1, (byte)-1, true);
	}
}
