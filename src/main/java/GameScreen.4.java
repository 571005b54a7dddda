public final class GameScreen implements Actor {
    

    private Actor2 player;
    

    public int frameCount2 = 0;

    public TileMap world;
    

    public String[] messages = new String[0];
    public byte facing2 = 1;

    public byte speed = 5;
    public byte maxSpeed = 10;

    


    private byte[][][] clipRegions;
    public static int[][][] boards = new int[10][0][2]; 
    public static int[][] bounds;

    private int stage = 0;                            
    

    public ImageList menuPanel;
    public TileCamera viewport;
    public boolean active = false;
    public boolean hidden = false;
    public boolean countingDown = false;
    public boolean dialogOpen = false;
    public boolean dirty = false;

    public boolean frozen = false;
    public boolean finished = false;
    
    public byte direction;
    


    private static final int VIEW_OFFSET = -FixedMath.ratio(3, 600);

    
    

    public byte baseSpeed = 4;
    public byte currentPose = baseSpeed;

    
    public int bonus2 = 0;
    public int ammo = 0;
    public int boxX = 0;
    public int bulletCount = 0;
    public int ability = 0;
    public boolean alerted = false;

    public int blinkTick = 0;

    public int columns = 0;
    public int bounceCount = 0;
    public int accY = 0;
    public int facing;


    private int stage2 = 0;

    public static byte[] frameCodes;
    public static byte[][][] levelData;
    
   
    private void stepApproach(Actor2 obj)
	{
		
		switch (obj.state)
		{
		case 0:
			obj.setPosition(obj.x - obj.frame.boxX(0) - (world.gridWidth >> 1) << 8, obj.y - obj.frame.boxY(0) - (world.gridHeight >> 1) << 8);
			
			obj.vars[2] = obj.x / world.gridWidth;
			obj.vars[3] = obj.y / world.gridHeight;
			
			
				obj.state = (obj.variant > 5 ? (byte) 1 : (byte) 2);
				break;
			
		case 1:
			boolean isVisible = false, isOutside = false;
			if (Actor2.overlaps(obj, 3, player, 4, false))
				isVisible = true;
			else
			{
				
				if ((obj.velY > 0 && getBottomY(obj, 0) < getBottomY(player, 0)) ||
					 obj.velY < 0 && getBottomY(obj, 0) > getBottomY(player, 0))
					isOutside = true;
				
				
				if ((obj.velX > 0 && getRightX(obj, 0) < getLeftX(player, 0)) ||
					 obj.velX < 0 && getLeftX(obj, 0) > getRightX(player, 0))
					isOutside = true;
			}
			
			if (isVisible)
			{
				
				obj.state = 3;
				obj.timer = 10;
			}
			else if (isOutside)
			{
				
				obj.state = 4;
				obj.timer = 10;
			}
			
			break;
			
		case 2:
			obj.vars[1] = obj.y;
			
			int ditarget;
			if (obj.velX != 0)
			{
				ditarget = (obj.velX > 0 ? 1 : -1) * (world.gridWidth >> 1);
				if (Math.abs(((obj.x + ditarget) / world.gridWidth) - obj.vars[2]) > obj.variant)
				{
					obj.vars[2] = obj.x / world.gridWidth;
					obj.velX = -obj.velX;
					
					if (obj.variant > 5)
						obj.state = 5;
				}
			}
			
			if (obj.velY != 0)
			{
				ditarget = (obj.velY > 0 ? 1 : -1) * (world.gridHeight >> 1);
				if (Math.abs(((obj.y + ditarget) / world.gridHeight) - obj.vars[3]) > obj.variant)
				{
					obj.vars[3] = obj.y / world.gridHeight;
					obj.velY = -obj.velY;
					
					if (obj.variant > 5)
						obj.state = 5;
				}
			}
			
			
			moveWithOffset(obj, null, false, obj.velX, obj.velY);
			
			break;
			
		case 3:
			if (obj.timer-- < 0)
			{
				
				if (Actor2.overlaps(obj, 3, player, 4, false))
					obj.state = 2;
				else
					obj.state = 1;
			}
			
			break;
		case 4:
			if (obj.timer-- < 0)
			{
				
				if (obj.velY != 0)
				{
					if ((obj.velY > 0 && getBottomY(obj, 0) < getBottomY(player, 0)) ||
						 obj.velY < 0 && getBottomY(obj, 0) > getBottomY(player, 0))
						obj.state = 2;
					else
						obj.state = 1;
				}
				
				if (obj.velX != 0)
				{
					if ((obj.velX > 0 && getRightX(obj, 0) < getLeftX(player, 0)) ||
						 obj.velX < 0 && getLeftX(obj, 0) > getRightX(player, 0))
						obj.state = 2;
					else
						obj.state = 1;
				}
			}
			break;
		case 5:
			
			if (!Actor2.overlaps(obj, 3, player, 4, false))
				obj.state = 1;
			
			break;
		}
	}

    
    private void pushOverlaps(Actor2 obj)
	{
		if (obj.frame.boxFlags[4] != 1) return;
		
		byte[] hits;
		
		for (int i = (hits = this.world.findCollisions(obj, 4, this.world.spriteLayers[0], 1, false, false)).length-1; i >= 0; i--)
		{
			
			if (this.world.spriteLayers[0][hits[i]].kind != 32)
				addLinked(obj, this.world.spriteLayers[0][hits[i]]);
		}

	}

	
	
	
	private static void addLinked(Actor2 obj, Actor2 linked)
	{
		int i;
		for (i = linked.linked.length-1; i >= 0; i--)
			if (linked.linked[i] == obj) break;
			
		if (i < 0)
		{
			linked.linked = Actor2.resize(linked.linked, 0, 1);
			linked.linked[0] = obj;
		}
	}
	
	
	
	private static void removeLinked(int target, Actor2 obj)
	{
		obj.linked = Actor2.resize(obj.linked, target, -1);
	}
	
	
	
	// Moves the sprite; riders standing on it are carried along by the same offset
	private int moveWithLinked(Actor2 obj, int[] hits, boolean flag)
	{
		int ans = 0;
		
		
		
		boolean linkedExists;
		if (linkedExists = (((1 << obj.kind) & 0x400000) != 0 && obj.linked != null && obj.linked.length > 0))
		{
			
			for (int i = obj.linked.length-1; i >= 0; i--)
			{
				Actor2 linkedObj;
				
				if ((linkedObj = obj.linked[i]).frame.boxFlags[4] != 1 || !TileMap.collides(linkedObj, 4, obj, 0, false))
					removeLinked(i, obj);	

			}
		}
		
		int oldX, oldY, dx, dy;
		
		
		oldX = obj.fixedX; oldY = obj.fixedY;
		
		
		dx = obj.velX; dy = obj.velY;
		
		
		if (obj.velY >= 0)
		{
			ans = this.world.moveSprite(obj, hits, flag);
			
			dx = obj.fixedX - oldX; dy = obj.fixedY - oldY;
		}
		
		
		if (linkedExists)
		{
			for (int i = obj.linked.length-1; i >= 0; i--)
			{
				moveWithOffset(obj.linked[i], hits, flag, dx, dy);
			}
		}
		
		
		if(obj.velY < 0)
			ans = this.world.moveSprite(obj, hits, flag);
		
		return ans;
	}
	
	
	private int moveWithOffset(Actor2 obj, int[] hits, boolean flag, int dx, int dy)
	{
		int tempX, tempY, ans;
		
		
		tempX = obj.velX; tempY = obj.velY;
		
		
		obj.velX = dx; obj.velY = dy;
		
		ans = moveWithLinked(obj, hits, flag);
		
		
		obj.velX = tempX; obj.velY = tempY;
		
		return ans;
	}
	
	
	private void checkStandingOn(Actor2 obj, int checkForState)
	{
		byte[] hits; int height;
		boolean foundParent;
		
		
		
		for (int i = (hits = this.world.findCollisions(obj, 0, this.world.spriteLayers[0], 0, false, false)).length-1; i >= 0; i--)
		{
			Actor2 col = this.world.spriteLayers[0][hits[i]];
			
			
			
			if (col.kind == 22)
			{
				
				foundParent = (obj.frame.boxFlags[0] & col.frame.boxFlags[0]) != 0;
				
				
				height = obj.frame.boxY(0) + obj.frame.boxHeight(0);
				
				int colHeight = col.frame.boxY(0);
				
				
				if (foundParent)
				{
					
					if (col.velY <= 0)
						obj.setPosition(obj.fixedX, col.fixedY + (colHeight - height << 8));
				}
				
				else if (obj.vars[21] + height <= col.vars[1] + colHeight && obj.y + height >= col.y + colHeight)
				{
					
					
					
					if ((obj.frame.boxFlags[0] & col.frame.boxFlags[0]) == 0)
						this.world.moveSpriteTo(obj, null, false, 0, col.y + colHeight - (obj.y + height) << 8);
					
					foundParent = true;
				}
			
				
				if (foundParent && obj.y + height == col.y + colHeight)
				{
					
					if (checkForState >= 0)
					{
						
						switch (obj.kind)
						{
						case 0:
							
							setAction(obj, checkForState, 0);
							break;
							
						case 17:
							
							obj.state = (byte) checkForState;
							break;
						}
					}
					
					addLinked(obj, col);
				}
			}
		}
	}
	
    
	private static void endUpdate(Actor2 obj)
	{
		obj.update();
	}
	
	private static void endFrame(Actor2 obj)
	{
		obj.update();
	}

	private void updateFalling(Actor2 obj)
	{
		
		int posY;
		GameScreen game = this;
		
		switch(obj.state)
		{
		case 0:
			obj.timer++;
			
			posY = obj.vars[1] + FixedMath.sin((obj.timer << 8) * obj.vars[2]) * obj.vars[3];
			
			obj.setPosition(obj.fixedX, posY);
			obj.vars[1] = posY;
			
			
			if (obj.variant >= 9)
			{
				if (obj.vars[6] == 0)
				{
					
					
					if (obj.timer >= 50)
					{
						if (obj.timer >= 100)
						{
							game.world.removeSprite(2, obj);
						
						}
						else
						{
							if (GameUtil.tick % 2 == 0)
								obj.hidden = false;
							else
								obj.hidden = true;
						}
					}
				}
			}
			
			break;
			
		case 1:
			updateFlight(obj, false, false);
			
			
			if (obj.timer <= 0)
			{
				obj.vars[1] = obj.fixedY - 1280;
				obj.vars[2] = 50;
				obj.vars[3] = 1;
				
				obj.state = 0;
			}
			break;
			
		case 2:
			obj.timer--;
			
			if (obj.timer > 0)
			{
				obj.setPosition(this.player.x + this.player.frame.boxX(3) << 8, this.player.y + this.player.frame.boxY(3) << 8);
			}
					
			else
			{
				if (obj.variant < 8)
				{
					if (stage == 0 && obj.variant == 0)
					{
						
						
						setMessage('5');
					}
					else
					{
						this.stage2 = 0;
						InputState.trigger(51);
					}
				}
				
				
				
				game.world.removeSprite(2, obj);
			}
			break;
		}
		
		
		
		
		
		endUpdate(obj);
	}
	
	private static boolean inRange(int value, int min, int max)
	{ 
		return (value >= min && value < max);
	}
	
	private void spawnBullets(Actor2 obj)
	{
		
		clipRegions[0][0][1] = (player.vars[19] == 1 ? (byte) 80 : (byte) 40);
		clipRegions[0][0][1] = (player.vars[19] == 1 ? (byte) 80 : (byte) 40);
		
		Actor2 spawn;
		
		
		
		int num = GameUtil.random(0, 100);
		
		if (inRange(num, clipRegions[0][0][0], clipRegions[0][0][1]))
		{
			
			clipRegions[0][1][0] = (player.vars[19] == 1 ? (byte) 0 : (byte) 94);
			
			
			byte amount; 
			int angle, angleVar;
			
			if ((amount = clipRegions[0][0][2]) == 0) return;
			
			angle = FixedMath.divide((90 << 8) * 3, (amount == 1 ? 1 : amount - 1));
			
			for (int i = 0; i < amount; i++)
			{
				num = GameUtil.random(0, 100);
				
				
				for (int j = 1; j < clipRegions[0].length; j++)
				{
					if (inRange(num, clipRegions[0][j][0], clipRegions[0][j][1]))
					{
						
						spawn = this.world.sprites[17].obtain();
						spawn.variant = (int) (clipRegions[0][j][2]);
						spawn.state = 1;
						
						
						
						spawn.setPosition(obj.fixedX, obj.fixedY - (10 << 8));
						spawn.setAnimation(toDirection(spawn.variant), 0);
						
						
						
						
						angleVar = FixedMath.multiply(angle, j);
						
						
						spawn.velX = FixedMath.multiply(FixedMath.cos(angleVar), GameUtil.random(6 << 8, 10 << 8));
						spawn.velY = -FixedMath.multiply(FixedMath.sin(angleVar), GameUtil.random(6 << 8, 10 << 8));
						
						spawn.vars[4] = spawn.velX;
						spawn.vars[5] = spawn.velY;
						
						
						spawn.timer = 2;
						
						if (!this.world.isBlocked(spawn, 0, 1, false))
						{
							this.world.addSprite(2, spawn);
						}
						
						break;
					}
				}
			}
		}
	}
	
	private static byte toDirection(int spriteFrameNum)
	{
		byte ans;
		
		switch(spriteFrameNum)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			ans = 0;
			break;
		case 8:
			ans = 1;
			break;
		case 9:
			ans = 2;
			break;
		case 10:
			ans = 3;
			break;
		case 11:
			ans = 4;
			break;
		case 12:
			ans = 5;
			break;
		case 13:
			ans = 6;
			break;
		case 14:
			ans = 7;
			break;
		case 15:
			ans = 8;
			break;
		case 25:
			ans = 9;
			break;
		default:
			ans = 9;
		}
		
		
		
		
		
		return ans;
		
	}

	private void updateCountdown(Actor2 obj)
	{
		obj.timer--;
		
		obj.hidden = true;
		
		
		if (obj.timer <= 0)
		{
			this.world.removeSprite(9, obj);
		}
		
		
		
		
		
		endUpdate(obj);
	}
	
	

	private void updateUnlessBlocked(Actor2 obj)
	{
		
		long state = (1L << player.animation);
		
		
		if ((state & 0x10300000L) != 0)
			return;
		
		
		
		
		endUpdate(obj);
	}
	
	
	private void updateFlight(Actor2 obj, boolean zeroPad, boolean moving)
	{
		
		
		obj.velY += 448;
		
		
		if (obj.timer > 0)
		{
			int flag;
			
			if (((flag = this.world.moveSprite(obj, null, false)) & 1) != 0)
			{
				obj.timer--;
				obj.velX = moveToward(obj.velX, VIEW_OFFSET);
				obj.velY = -Math.abs(obj.vars[1] * 3 >> 2);
				obj.vars[1] = obj.velY;
			}				
		}
		else
			if (zeroPad)
				obj.applyVelocity();
		
		
		if (moving)
		{
			int col = obj.vars[2];
			
			if (obj.velX >= 0)
				obj.playRange(col, col + 3);
			else
				clampToLimit(obj, col, col + 3);
		}
		
		
		if (this.viewport.isVisible(obj))
		{
			
			world.removeSprite(9, obj);
		}	
	}
	
	private static void clampToLimit(Actor2 obj, int start, int min)
	{
		if (start >= min) return;

		if (obj.frameIndex >= 0 && obj.frameIndex > start)
			obj.stepFrame();
		else
			obj.setAnimation(obj.animation, min);
	}
	

	private void fireAtTarget(Actor2 obj, boolean show)
	{
		int flag;
		boolean somethingHappened = false;
		
		if (show)
		{
			
			flag = this.world.moveSprite(obj, null, false);

			if (GameUtil.hasFlags(flag, 71))
			{
				somethingHappened = true;
				
				
				flag = obj.x + obj.frame.boxX(0) + (obj.facing == 2 ? obj.frame.boxWidth(0) - 1 : 0);
				
				
				
				spawnEffect(flag, obj.y, obj.facing, 5, 2);
				

			}
		}
		
		
		
		int ditarget = findTarget(obj, 3, 5, 0, 5, 2);
		
		if (ditarget != -1)
		{
			
			somethingHappened = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			
			
			spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			somethingHappened = true;
		}
		
		
		if (somethingHappened)
		{
			this.world.removeSprite(6, obj);
		}
	}
	
	
	private void updateDive(Actor2 obj)
	{
		int flag;
		
		switch(obj.state)
		{
		case 0:
		
			obj.state = 1;
			obj.timer = 5;
			break;
	
		case 1:
			obj.velY += 448;
			
			if (((flag = this.world.moveSpriteKeepPos(obj, null, false, true, true)) & 1) != 0)
			{
				obj.velY = -obj.velY << 0;
				obj.setAnimation(0, 1);
				obj.timer--;
			}
			else if ((flag & 6) != 0)
			{
				obj.velX = -obj.velX >> 1;
				obj.setAnimation(0, 2);
				obj.timer--;
			}
			else if ((flag & 0x40) != 0)
			{
				obj.setAnimation(0, 1);
				obj.velY = -obj.velY << 0;
				obj.timer--;
			}
			else obj.setAnimation(0, 0);
			
			break;
		}
		
		
		boolean removeSprite = false;
		
		if (obj.timer < 0)
		{
			
			spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
			removeSprite = true;
		}
		
		
		int ditarget = findTarget(obj, 3, 5, 4, 13, 5);
		
		if (ditarget != -1)
		{	
			
			removeSprite = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
			removeSprite = true;
		}
		
		
		
		if (removeSprite)
			world.removeSprite(6, obj);
	}
	
	private void updateAttack(Actor2 obj)
	{
		
		switch(obj.state)
		{
		case 0:
			obj.state++; 
			break;
			
		case 1:
			if (GameUtil.tick % 4 != 0) break;
			
			spawnEffect(obj.x + obj.frame.boxX(3), obj.y, obj.facing, 29, 7);
			break;
			
		case 2:
			if (obj.timer-- < 0)			
			{			
				
				for (int i = 0; i < 4; i++)				
				{					
					spawnEffect(obj.x + GameUtil.random(-30, 30), obj.y + GameUtil.random(-30, 30), obj.facing, 13, 5);
				}				
				
				
				this.world.removeSprite(6, obj);
			}
			else 
				obj.applyVelocity();				
			break;
		}
		
		
		if (obj.state != 2)
		{
			boolean somethingHappened = false;
			
			int ditarget = findTarget(obj, 3, 5, 1, 13, 5);
			
			if (ditarget != -1)
			{
				
				somethingHappened = true;
			}
			
			int flag = this.world.moveSprite(obj, null, false);
			
			if (GameUtil.hasFlags(flag, 71))
			{
				
				somethingHappened = true;
				
				
				flag = obj.x + obj.frame.boxX(0) + (obj.facing == 2 ? obj.frame.boxWidth(0) - 1 : 0);
				
				
				
				spawnEffect(flag, obj.y, obj.facing, 13, 5);
			}
			
			
			if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
			{
				
				
				spawnEffect(obj.x, obj.y, obj.facing, 13, 5);
				somethingHappened = true;
			}
			
			
			if (somethingHappened)
			{
				this.world.removeSprite(6, obj);
			}
		}
	}
	
	
	private void updateHover(Actor2 obj)
	{
		
		
		switch(obj.state)
		{
		case 0:
			obj.state++; 
			break;
		}
		
		
		boolean somethingHappened = false;
		
		
		int flag = this.world.moveSprite(obj, null, false);
		
		if (GameUtil.hasFlags(flag, 71))
		{
			somethingHappened = true;
			
			
			flag = obj.x + obj.frame.boxX(0) + (obj.facing == 2 ? obj.frame.boxWidth(0) - 1 : 0);
			
			
			
			spawnEffect(flag, obj.y, obj.facing, 5, 2);
		}

		
		int col = findTarget(obj, 3, 5, 2, 5, 2);
		
		if (col != -1)
		{
			
			somethingHappened = true;
		}
		
		
		if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
		{
			
			
			spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			somethingHappened = true;
		}
		
		
		
		if (somethingHappened)
		{

			this.world.removeSprite(6, obj);
		}
	}
	
	private void updateBoss(Actor2 obj)
	{
		
		if (obj.vars[2]-- > 0) return;
		
		
		int newFacing;
		
		switch(obj.state)
		{
		case 0:
			
			newFacing = (obj.owner.facing == 2 ? 1 : -1);
			obj.velX = ((newFacing * 16) << 8);
			obj.state = 1;
			break;
		case 1:
			if (obj.owner.state != 16)
			{
				obj.state = 2;
				return;
			}
			
			if (world.hasCollision(obj, 0, world.spriteLayers[4], 0, false))
			{
				
				
				spawnEffect(obj.x, obj.y, obj.facing, 5, 2);
			}
			
			int prev = obj.velX;
			obj.velX += (((obj.velX > 0 ? -1 : 1) * 2) << 8);
			
			obj.applyVelocity();
			

			
			if ((prev > 0 && obj.velX <= 0) ||
					(prev < 0 && obj.velX >= 0))
			{
				obj.timer = 10;
				obj.velX = 0;
				obj.state = 4;
			}
			
			break;
		case 2:
			obj.applyVelocity(); 
			
			
			if (this.viewport.isVisible(obj))
			{
				
				world.removeSprite(6, obj);
			}
			
			break;
			
		case 3:
			
			int[] hits;			
			
			if ((hits =	checkHit(obj, obj.owner, obj.owner.frame.boxX(3), obj.owner.frame.boxY(3), 0, 0))[0] == 1)
			{
				world.removeSprite(6, obj);
				applyStateTable(obj.owner, 17);
			}
			
			
			break;
			
		case 4:
			if (obj.timer-- < 0) obj.state = 3;
			break;
		}
		
		findTarget(obj, 3, 5, 3, -1, 2);
		
	
		endUpdate(obj);
	}
	
	private void tickChase2(Actor2 obj, int checkForState)
	{	
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		switch (obj.state)
		{	
			case 3:
				holdState(obj, 23);
				break;
			case 6: 
			case 7: 
			case 8: 
				chasePlayer(obj, 6, 7);
				return;	
			
			case 9: 
				followPath(obj, 14, 6);
				return;
				
			case 10: 
				turnAround2(obj, 26);
				return;
				
			case 11: 
				turnAround2(obj, 12);
				return;
		
			case 23: 
				tickIdle(obj, 26); 
				return;
		
			case 26: 
				dash(obj);
				
				if (obj.state == 27) 
				{ 
					obj.vars[2] = 0; 
					return; 
				}
				
				break;
			
			case 27: 
				resetState(obj, 1); 
				return;
		
				
			case 28: 
				obj.vars[9] = -1; 
				turnAround2(obj, 12); 
				
				return; 	
		}
		
		
		
	}
	
	private void updateAction(Actor2 obj, int checkForState)
	{
		
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		byte lastState = obj.state;
		
		switch(obj.state)
		{
		
	
			case 2: 
			
				attackWindow(obj, checkForState, 4, 6, 2, 4, 2);
				break;
		
			case 3: 
				holdState(obj, 32);
				break;
			
			case 4: 
				tickPursue(obj, 22); 
				break;
			
			case 6:
			case 7: 
			case 8: 
				chasePlayer(obj, 6, 7);
				break;	
			
			case 9:
				followPath(obj, 14, 6);
				break;	
			
			case 10: 
				turnAround2(obj, 4);
				break;
				
			case 11:
				turnAround2(obj, 12);
				break;
					
			case 12: 
				updateTimedTurn(obj, 4); 
				break;
		
			
			case 15: 
				updateCooldown(obj, 10); 
				break;
		
			case 22: 
				tickPursue(obj, 22);
				tryAttack(obj, world.spriteLayers[3], 23);
				break;
		
			case 23: 
				tickTimed(obj, 2, true); 
				break;
		
			case 27: 
				resetState(obj, 1); 
				break;
				
			case 28: 
				obj.vars[9] = -1; 
				turnAround2(obj, 12);
				break;
		
			case 32: 
				tickWait(obj, 4); 
				break;
				
			
		}
		
	
		if (lastState != obj.state && (obj.state == 4 || obj.state == 22 || obj.state == 31))
		{

			obj.vars[13] = obj.fixedX;
			obj.vars[14] = obj.fixedY;
			obj.vars[15] = 20;
			obj.vars[16] = 10;
		}
	}
	
	private void updateSpecial(Actor2 obj, int checkForState)
	{
		
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
	
		switch(obj.state)
		{
			case 2: 
				attackWindow(obj, checkForState, 27, -1, 0, 18, obj.animations[3].length - 1);
				obj.vars[(byte) 6] = 2;
				return;
			case 3: 
				holdState(obj, 2);
				break;
			case 14: 
				notifyPlayer(obj);
				return;
			case 18: 
				waitForAnim(obj);
				return;
			case 27: 
				resetState(obj, 1);
				return;
		}
		
		
	}
	
	private void updateWalk(Actor2 obj, int checkForState)	
	{				
		if (obj.vars[2] > 0)
		{	
			obj.vars[2]--;				
			return;			
		}				
		
	
		
		switch(obj.state)
		{
			case 2: 
				attackWindow(obj, checkForState, 4, -1, 0, 23, obj.animations[0].length - 1);
				return;
			case 3: 
				holdState(obj, 23);
				break;
			case 14:
				notifyPlayer(obj);
				return;
			case 17: 
				countDown(obj, 2);
				return; 
			case 23: 
				tickWait(obj, 2); 
				return;
			case 27: 
				resetState(obj, 1);
				return;
		}
	}
	
	private void updateIdle2(Actor2 obj, int checkForState)
	{
		if (obj.vars[2] > 0)
		{
			obj.vars[2]--;
			return;
		}
		
		GameScreen game;
		
		switch(obj.state)
		{
		
		case 0: 
			tickChase(obj, 23, 1);
			return;
	
		case 1: 
			tickPatrol(obj, 0);
			tryAttack(obj, world.spriteLayers[3], 23);
			return;
	
		case 6:
		case 7: 
		case 8: 
			chasePlayer(obj, 6, 7);
			return;
			
		case 9: 
			followPath(obj, 14, 6);
			return;
				
		case 28: 
			obj.vars[9] = -1; game = this;
		case 10: 
			game = this;
		case 11: 
			game = this;
		
			game.turnAround2(obj, 12);
			return;
	
		case 12: 
			updateTimedTurn(obj, 22);
			return;
		
		
		case 23: 
			obj.velY += 448;
			tickIdle(obj, 26);
			return;
		
		case 26:
			dash(obj);
			
			if (obj.state == 27) 
			{ 
				obj.vars[2] = 0; 
				
				
				
			}
			
			break;
			
		case 27: 
			resetState(obj, 0);
			return;
		}
	}
	
}
