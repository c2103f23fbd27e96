package Heroes2;

import sony20.ByteReader;

final class ActScript
{

	final boolean runAct(final SpriteFrame frame, final EntityState actor_stat)
	{
		byte		opcode;
		int			act0;
		byte		script[];
		int			pos;
		boolean		end_parsing;

		try
		{
			if (frame == null)
			{
				return false;	//不解析
			}

			// The low 7 bits pick the action inside its bank. An action of 0 means nothing to
			// play.
			act0 = frame.bitmapX & 0x007f;

			if (act0 == 0)
			{
				return false;	//不解析
			}

			//換了動作或動畫 重設畫格
			if (frame.bitmapX != frame.sequence || frame.bitmapY != frame.counter)
			{
				final int act_id;
				final int ani_id;
				act_id = frame.bitmapX;
				ani_id = frame.bitmapY;
				reset(frame);
				frame.bitmapX = act_id;
				frame.bitmapY = ani_id;
			}
			frame.sequence = frame.bitmapX;
			frame.counter = frame.bitmapY;

			if (frame.nextFrame != null)
			{
				runActNoActor(frame.nextFrame);
			}

			final int act_page;
			// The bits above the low 7 pick the bank file, for example 0x85 gives ACT2.bin, action
			// 5. The bank table holds 8 entries, so bitmapX must stay below 1024.
			act_page = (frame.bitmapX >> 7) + 1;
			// Banks are static and loaded once, then shared by every instance.
			if (actBanks[act_page - 1] == null)
			{
				actBanks[act_page - 1] = reader.loadResource("/ACT".concat(Integer.toString(act_page)).concat(".bin"));
			}
			script = actBanks[act_page - 1];

			if (frame.duration == 0)
			{
				//由索引表取得該動作 該動畫的腳本起點
				int anim_start;
				// The short at 0 counts the action entries. For example, a count of 10 and an
				// action offset of 40 give 2 + 20 + 40 = 62.
				anim_start = 2 + (ByteReader.unsignedShort(ByteReader.readShort(script, 0)) << 1) + ByteReader.unsignedShort(ByteReader.readShort(script, 2 + (act0 << 1)));
				// duration keeps the absolute start of the animation, and 0 means not resolved
				// yet. A zero offset in the table means the animation is empty.
				frame.duration = ByteReader.unsignedShort(ByteReader.readShort(script, anim_start + (frame.bitmapY << 1)));

				if (frame.duration == 0)
				{
					frame.delay = 0;
					return false;
				}
				frame.duration += anim_start;
				frame.delay = 0;
			}

			// rotation counts the calls left to hold the current frame before more opcodes are
			// read.
			if (frame.rotation > 0)
			{
				frame.rotation--;
				return true;
			}

			end_parsing = true;
			do
			{
				// delay is the offset of the current opcode from the animation start.
				pos = frame.duration + frame.delay;
				opcode = script[pos];

				if (opcode == 0x77)	//119
				{
					frame.rotation = frame.mirror;
					frame.delay = 0;
					end_parsing = false;	//不解析
				}
				else if (opcode == 0x71)	//113 循環
				{
					// delay does not move here, so the loop reads this opcode again until rotation
					// reaches zero in the same call.
					frame.rotation--;
					if (frame.rotation <= 0)
					{
						frame.rotation = frame.mirror;
						frame.drawFlags |= 0x01;
						end_parsing = false;	//不解析
					}
					else
					{
						end_parsing = true;
					}
				}
				else if (opcode == 112)	//0x70
				{
					frame.rotation = frame.mirror;
					// Only the id changes here. On the next call it differs from counter, so the
					// frame resets and the new start is looked up.
					frame.bitmapY = script[pos + 2];
					frame.delay = 0;
					end_parsing = false;	//不解析
					frame.drawFlags |= 0x01;
				}
				else
				{
					switch (opcode)
					{
						case 0x03:			//3   宣告圖片
						{
							frame.imageId = ByteReader.readShort(script, pos + 2);
							frame.height = (short)ByteReader.unsignedByte(script[pos + 4]);
							frame.clipHeight = (short)ByteReader.unsignedByte(script[pos + 5]);
							frame.delay = frame.delay + 6;
							frame.drawFlags &= ~0x08;
							break;
						}
						case 0x04:			//4   宣告圖片左右寬度
						{
							frame.width = (short)ByteReader.unsignedByte(script[pos + 2]);
							frame.delay = frame.delay + 3;
							break;
						}
						case 0x05:			//5   圖片翻轉
						{
							// mirror sets how many calls each frame is held.
							frame.mirror = script[pos + 2];
							frame.rotation = frame.mirror;
							frame.delay = frame.delay + 3;
							break;
						}
						case 0x06:			//6   圖片位置
						{
							frame.offsetX = ByteReader.readShort(script, pos + 2);
							frame.offsetY = ByteReader.readShort(script, pos + 4);
							frame.delay = frame.delay + 6;
							break;
						}
						case 0x09:			//9	  透明变化
						{
							frame.alpha = script[pos + 2];
							frame.scaleX = script[pos + 3];
							if (actor_stat != null)
							{
								actor_stat.moveX += frame.alpha;
								actor_stat.moveY += frame.scaleX;
							}
							frame.delay = frame.delay + 4;
							break;
						}
						case 11:			//11 宣告圖片(A區)
						{
							frame.imageId = (short)(ByteReader.readShort(script, pos + 2) + 1000);	//動畫(A區)
							frame.height = (short)ByteReader.unsignedByte(script[pos + 4]);
							frame.clipHeight = (short)ByteReader.unsignedByte(script[pos + 5]);
							frame.delay = frame.delay + 6;
							break;
						}
						case 12:		//12 宣告圖片(B區)
						{
							frame.imageId = (short)(ByteReader.unsignedByte(script[pos + 2]) + 2000);		//動畫(B區)
							frame.height = (short)ByteReader.unsignedByte(script[pos + 3]);
							frame.clipHeight = (short)ByteReader.unsignedByte(script[pos + 4]);
							frame.delay = frame.delay + 5;
							break;
						}
						case 15:		//15 畫格延續
						{
							// The child frame is built only once. After that it is advanced at the
							// top of every call.
							if (frame.nextFrame == null)
							{
								frame.nextFrame = new SpriteFrame();
								frame.nextFrame.bitmapX = ByteReader.readShort(script, pos + 2);
								frame.nextFrame.bitmapY = script[pos + 4];
								frame.nextFrame.sourceWidth = script[pos + 5];
								frame.nextFrame.sourceHeight = script[pos + 6];
								runActNoActor(frame.nextFrame);
							}
							frame.delay = frame.delay + 7;
							break;
						}
						case 16:		//16 不畫
						{
							frame.drawFlags |= 0x20;	//不畫(該偵)
							frame.delay = frame.delay + 2;
							break;
						}
						case 20:		//20 Y翻轉開
						{
							frame.frameData = 0;
							frame.delay = frame.delay + 2;
							break;
						}
						case 21:		//21 Y翻轉關
						{
							frame.frameData = 2;
							frame.delay = frame.delay + 2;
							break;
						}
						case 30:		//30 宣告半透明
						{
							frame.drawFlags &= ~0x02;	//清除交錯模式
							frame.delay += 2;
							break;
						}
						case 31:		//31 宣告交錯模式透明
						{
							// This replaces all flags, not only the interlace bit.
							frame.drawFlags = 0x02;	//交錯模式0x02
							frame.delay += 2;
							break;
						}
						case 32:		//32 宣告圖片(A區/B區)
						{
							frame.imageId = ByteReader.readShort(script, pos + 2);
							frame.clipX = ByteReader.readShort(script, pos + 4);
							frame.clipY = ByteReader.readShort(script, pos + 6);
							frame.height = ByteReader.readShort(script, pos + 8);
							frame.clipHeight = ByteReader.readShort(script, pos + 10);
							frame.delay = frame.delay + 12;
							frame.drawFlags = 0x08;
							break;
						}
						case 33:		//33 ACT特效
						{
							if (script[pos + 2] == 0x01)
							{
								frame.drawFlags |= 0x0400;
							}
							else
							{
								frame.drawFlags &= ~0x0400;
							}
							frame.priority = script[pos + 3];
							frame.delay = frame.delay + 4;

							break;
						}
						case 0x2b:		//43 畫格色碼
						{
							frame.drawFlags |= 0x0100;
							frame.alphaByte = script[pos + 2];
							frame.delay += 3;
							break;
						}
						case 127:		//127
						{
							frame.rotation = frame.mirror;
							frame.delay = frame.delay + 2;
							end_parsing = false;	//不解析
							break;
						}
						default:		//動畫出錯!!
						{
							// An unknown opcode restarts the animation on the next call.
							frame.delay = 0;
							end_parsing = false;	//不解析
							break;
						}
					}	//switch (opcode)
				}
			}	while (end_parsing);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("get_act(...) 解碼錯誤!! Act( ".concat(Integer.toString(frame.bitmapX)).concat(",").concat(Integer.toString(frame.bitmapY)).concat(" )"));
		}
		// A decode error still reports the frame as handled.
		return true;
	}

	final boolean runActWithDefault(final SpriteFrame frame)
	{
		boolean result;
		// The shared default actor collects the movement from opcode 9 across every frame run this
		// way.
		return result = runAct(frame, defaultActor);
	}
	final boolean runActNoActor(final SpriteFrame frame)
	{
		return runAct(frame, null);
	}

	static void reset(final SpriteFrame frame)
	{
		frame.bitmapX = 0;
		frame.bitmapY = 0;
		frame.frameData = 0;	//0,2==Y_Flip

		frame.drawFlags = 0;

		frame.imageId = 0;
		frame.width = 0;
		frame.height = 0;
		frame.clipHeight = 0;

		frame.offsetX = 0;
		frame.offsetY = 0;

		frame.sourceWidth = 0;
		frame.sourceHeight = 0;

		frame.mirror = 0;
		frame.rotation = 0;
		frame.clipX = 0;
		frame.clipY = 0;

		frame.alpha = 0;
		frame.scaleX = 0;

		frame.sequence = 0;
		frame.counter = 0;

		frame.duration = 0;

		frame.delay = 0;

		frame.nextFrame = null;
	}

	ByteReader reader;
	static EntityState defaultActor = new EntityState();
	static byte[][] actBanks = new byte[8][];
}
