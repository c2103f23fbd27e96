package Heroes2;

import sony20.ByteReader;

final class ActScript
{

	final boolean runAct(final SpriteFrame frame, final EntityState actor)
	{
		byte		opcode;
		int			action;
		byte		script[];
		int			pos;
		boolean		parsing;

		try
		{
			if (frame == null)
			{
				return false;	//不解析
			}

			// The low 7 bits pick the action inside its bank. An action of 0 means nothing to
			// play.
			action = frame.actId & 0x007f;

			if (action == 0)
			{
				return false;	//不解析
			}

			//換了動作或動畫 重設畫格
			if (frame.actId != frame.lastActId || frame.animationId != frame.lastAnimationId)
			{
				final int actId;
				final int animationId;
				actId = frame.actId;
				animationId = frame.animationId;
				reset(frame);
				frame.actId = actId;
				frame.animationId = animationId;
			}
			frame.lastActId = frame.actId;
			frame.lastAnimationId = frame.animationId;

			if (frame.nextFrame != null)
			{
				runActNoActor(frame.nextFrame);
			}

			final int bank;
			// The bits above the low 7 pick the bank file, for example 0x85 gives ACT2.bin, action
			// 5. The bank table holds 8 entries, so actId must stay below 1024.
			bank = (frame.actId >> 7) + 1;
			// Banks are static and loaded once, then shared by every instance.
			if (actBanks[bank - 1] == null)
			{
				actBanks[bank - 1] = reader.loadResource("/ACT".concat(Integer.toString(bank)).concat(".bin"));
			}
			script = actBanks[bank - 1];

			if (frame.animationStart == 0)
			{
				//由索引表取得該動作 該動畫的腳本起點
				int actTable;
				// The short at 0 counts the action entries. For example, a count of 10 and an
				// action offset of 40 give 2 + 20 + 40 = 62.
				actTable = 2 + (ByteReader.unsignedShort(ByteReader.readShort(script, 0)) << 1) + ByteReader.unsignedShort(ByteReader.readShort(script, 2 + (action << 1)));
				// animationStart keeps the absolute start of the animation, and 0 means not resolved
				// yet. A zero offset in the table means the animation is empty.
				frame.animationStart = ByteReader.unsignedShort(ByteReader.readShort(script, actTable + (frame.animationId << 1)));

				if (frame.animationStart == 0)
				{
					frame.scriptOffset = 0;
					return false;
				}
				frame.animationStart += actTable;
				frame.scriptOffset = 0;
			}

			// holdLeft counts the calls left to hold the current frame before more opcodes are
			// read.
			if (frame.holdLeft > 0)
			{
				frame.holdLeft--;
				return true;
			}

			parsing = true;
			do
			{
				// scriptOffset is the offset of the current opcode from the animation start.
				pos = frame.animationStart + frame.scriptOffset;
				opcode = script[pos];

				if (opcode == 0x77)	//119
				{
					frame.holdLeft = frame.holdCalls;
					frame.scriptOffset = 0;
					parsing = false;	//不解析
				}
				else if (opcode == 0x71)	//113 循環
				{
					// scriptOffset does not move here, so the loop reads this opcode again until holdLeft
					// reaches zero in the same call.
					frame.holdLeft--;
					if (frame.holdLeft <= 0)
					{
						frame.holdLeft = frame.holdCalls;
						frame.drawFlags |= 0x01;
						parsing = false;	//不解析
					}
					else
					{
						parsing = true;
					}
				}
				else if (opcode == 112)	//0x70
				{
					frame.holdLeft = frame.holdCalls;
					// Only the id changes here. On the next call it differs from lastAnimationId, so the
					// frame resets and the new start is looked up.
					frame.animationId = script[pos + 2];
					frame.scriptOffset = 0;
					parsing = false;	//不解析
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
							frame.scriptOffset = frame.scriptOffset + 6;
							frame.drawFlags &= ~0x08;
							break;
						}
						case 0x04:			//4   宣告圖片左右寬度
						{
							frame.width = (short)ByteReader.unsignedByte(script[pos + 2]);
							frame.scriptOffset = frame.scriptOffset + 3;
							break;
						}
						case 0x05:			//5   圖片翻轉
						{
							// holdCalls sets how many calls each frame is held.
							frame.holdCalls = script[pos + 2];
							frame.holdLeft = frame.holdCalls;
							frame.scriptOffset = frame.scriptOffset + 3;
							break;
						}
						case 0x06:			//6   圖片位置
						{
							frame.offsetX = ByteReader.readShort(script, pos + 2);
							frame.offsetY = ByteReader.readShort(script, pos + 4);
							frame.scriptOffset = frame.scriptOffset + 6;
							break;
						}
						case 0x09:			//9	  透明变化
						{
							frame.alpha = script[pos + 2];
							frame.scaleX = script[pos + 3];
							if (actor != null)
							{
								actor.moveX += frame.alpha;
								actor.moveY += frame.scaleX;
							}
							frame.scriptOffset = frame.scriptOffset + 4;
							break;
						}
						case 11:			//11 宣告圖片(A區)
						{
							frame.imageId = (short)(ByteReader.readShort(script, pos + 2) + 1000);	//動畫(A區)
							frame.height = (short)ByteReader.unsignedByte(script[pos + 4]);
							frame.clipHeight = (short)ByteReader.unsignedByte(script[pos + 5]);
							frame.scriptOffset = frame.scriptOffset + 6;
							break;
						}
						case 12:		//12 宣告圖片(B區)
						{
							frame.imageId = (short)(ByteReader.unsignedByte(script[pos + 2]) + 2000);		//動畫(B區)
							frame.height = (short)ByteReader.unsignedByte(script[pos + 3]);
							frame.clipHeight = (short)ByteReader.unsignedByte(script[pos + 4]);
							frame.scriptOffset = frame.scriptOffset + 5;
							break;
						}
						case 15:		//15 畫格延續
						{
							// The child frame is built only once. After that it is advanced at the
							// top of every call.
							if (frame.nextFrame == null)
							{
								frame.nextFrame = new SpriteFrame();
								frame.nextFrame.actId = ByteReader.readShort(script, pos + 2);
								frame.nextFrame.animationId = script[pos + 4];
								frame.nextFrame.sourceWidth = script[pos + 5];
								frame.nextFrame.sourceHeight = script[pos + 6];
								runActNoActor(frame.nextFrame);
							}
							frame.scriptOffset = frame.scriptOffset + 7;
							break;
						}
						case 16:		//16 不畫
						{
							frame.drawFlags |= 0x20;	//不畫(該偵)
							frame.scriptOffset = frame.scriptOffset + 2;
							break;
						}
						case 20:		//20 Y翻轉開
						{
							frame.transform = 0;
							frame.scriptOffset = frame.scriptOffset + 2;
							break;
						}
						case 21:		//21 Y翻轉關
						{
							frame.transform = 2;
							frame.scriptOffset = frame.scriptOffset + 2;
							break;
						}
						case 30:		//30 宣告半透明
						{
							frame.drawFlags &= ~0x02;	//清除交錯模式
							frame.scriptOffset += 2;
							break;
						}
						case 31:		//31 宣告交錯模式透明
						{
							// This replaces all flags, not only the interlace bit.
							frame.drawFlags = 0x02;	//交錯模式0x02
							frame.scriptOffset += 2;
							break;
						}
						case 32:		//32 宣告圖片(A區/B區)
						{
							frame.imageId = ByteReader.readShort(script, pos + 2);
							frame.clipX = ByteReader.readShort(script, pos + 4);
							frame.clipY = ByteReader.readShort(script, pos + 6);
							frame.height = ByteReader.readShort(script, pos + 8);
							frame.clipHeight = ByteReader.readShort(script, pos + 10);
							frame.scriptOffset = frame.scriptOffset + 12;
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
							frame.scriptOffset = frame.scriptOffset + 4;

							break;
						}
						case 0x2b:		//43 畫格色碼
						{
							frame.drawFlags |= 0x0100;
							frame.alphaByte = script[pos + 2];
							frame.scriptOffset += 3;
							break;
						}
						case 127:		//127
						{
							frame.holdLeft = frame.holdCalls;
							frame.scriptOffset = frame.scriptOffset + 2;
							parsing = false;	//不解析
							break;
						}
						default:		//動畫出錯!!
						{
							// An unknown opcode restarts the animation on the next call.
							frame.scriptOffset = 0;
							parsing = false;	//不解析
							break;
						}
					}	//switch (opcode)
				}
			}	while (parsing);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("get_act(...) 解碼錯誤!! Act( ".concat(Integer.toString(frame.actId)).concat(",").concat(Integer.toString(frame.animationId)).concat(" )"));
		}
		// A decode error still reports the frame as handled.
		return true;
	}

	final boolean runActWithDefault(final SpriteFrame frame)
	{
		// The shared default actor collects the movement from opcode 9 across every frame run this
		// way.
		return runAct(frame, defaultActor);
	}
	final boolean runActNoActor(final SpriteFrame frame)
	{
		return runAct(frame, null);
	}

	static void reset(final SpriteFrame frame)
	{
		frame.actId = 0;
		frame.animationId = 0;
		frame.transform = 0;	//0,2==Y_Flip

		frame.drawFlags = 0;

		frame.imageId = 0;
		frame.width = 0;
		frame.height = 0;
		frame.clipHeight = 0;

		frame.offsetX = 0;
		frame.offsetY = 0;

		frame.sourceWidth = 0;
		frame.sourceHeight = 0;

		frame.holdCalls = 0;
		frame.holdLeft = 0;
		frame.clipX = 0;
		frame.clipY = 0;

		frame.alpha = 0;
		frame.scaleX = 0;

		frame.lastActId = 0;
		frame.lastAnimationId = 0;

		frame.animationStart = 0;

		frame.scriptOffset = 0;

		frame.nextFrame = null;
	}

	ByteReader reader;
	static EntityState defaultActor = new EntityState();
	static byte[][] actBanks = new byte[8][];
}
