/**
 * Holds five fixed beat charts, each an ascending list of beat times plus a sequence of values 0,
 * 1 and 2, and serves the one chosen by mode. getDeltaTimes turns the chosen chart's absolute
 * times into a new array of gaps between consecutive beats, the first gap measured from zero,
 * while getPattern hands back the chart's pattern array itself. Both switch on the same mode, so a
 * mode outside 1 to 5 makes both return null.
 */
public final class RhythmTable {

		int mode;

		public RhythmTable(int mode){
				this.mode = mode;
		}

		/**
		 * Mode 1 beat times, strictly increasing, so every gap getDeltaTimes computes from them is
		 * positive; the 48 entries yield 48 gaps.
		 */
		int [] timesOne = 
				 {1848, 2310, 2771, 3002, 3233, 3694, 4155,
				 4620, 5081, 5543, 6004, 6465,
				 6696, 6927, 7388, 7849, 8311,
				 8542, 9234, 9695, 10156, 10387, 10618,
				 11079, 11541, 12002, 12233, 12463, 12925,
				 13386, 13850, 14081, 14312, 14773,
				 15235, 15465, 15696, 15927, 16157, 16619, 17080, 
				 17311, 17542, 17772, 18003, 18464, 18926, 19156
		};
		/**
		 * Mode 1 pattern, returned as-is by getPattern; its length is set on its own and is not
		 * derived from timesOne anywhere in this class.
		 */
		int [] patternOne =
				{2, 0, 2, 0, 0, 1, 0, 2, 0, 2, 0, 2, 0, 0, 1, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 2, 0, 2, 0, 0, 1, 0,
						2, 0, 0, 2, 1, 0, 2, 0, 0, 2, 2, 1, 2, 0, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 0, 2, 1, 0, 2, 0, 0, 1, 2, 0,
						2, 0, 0, 2, 2, 0, 2, 0, 1, 0, 2, 0, 1, 0, 2, 0, 2, 0, 0, 1, 0, 2, 0, 2, 0, 2, 0, 0, 1, 0, 1, 0, 2, 0, 2,
						1, 0, 2, 0, 2, 2, 0, 2, 0, 0, 1, 0, 2, 0, 0, 2, 1, 0, 2, 0, 0, 2, 2, 1, 2, 0, 0, 2, 1, 0, 2, 0, 2, 1, 0,
						2, 0, 0, 2, 1, 0, 2, 0, 0, 1, 2, 0, 2, 0, 0, 2, 2, 0, 2, 0, 1, 0, 2, 0, 1, 0, 2, 0, 2, 0, 0, 1, 0, 2, 0,
						2, 0, 2, 0, 0, 1, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 2, 0, 2, 0, 0, 1, 0, 2, 0, 0, 2, 1, 0, 2, 0, 0, 2, 2,
						1, 2, 0, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 0, 2, 1, 0, 2, 0, 0, 1, 2, 0, 2, 0, 0, 2, 2, 0, 2, 0, 1, 0, 2,
						0, 1, 0
		};

		/**
		 * Mode 2 times; the trailing numbers count the entries (42), and each value exceeds the
		 * one before, so all gaps stay positive.
		 */
		int [] timesTwo = {
				1504,/*1*/
				2003,/*2*/
				2502,/*3*/
				3002,/*4*/
				3253,/*5*/
				3504,/*6*/
				4003,/*7*/
				4502,/*8*/
				5002,/*9*/
				5253,/*10*/
				5504,/*11*/
				6003,/*12*/
				6502,/*13*/
				7002,/*14*/
				7253,/*15*/
				7504,/*16*/
				8003,/*17*/
				8502,/*18*/
				9002,/*19*/
				9253,/*20*/
				9504,/*21*/
				10003,/*22*/
				10502,/*23*/
				11002,/*24*/
				11253,/*25*/
				11504,/*26*/
				12003, /*27*/
				12503, /*28*/
				13002, /*29*/
				13253, /*30*/
				13504, /*31*/
				14003, /*32*/
				14503, /*33*/
				15002, /*34*/
				15253, /*35*/
				15504, /*36*/
				16003, /*37*/
				16503, /*38*/
				17002, /*39*/
				17253, /*40*/
				17504, /*41*/
				18003, /*42*/
				};
		int [] patternTwo = {
					0, 2, 0, 2, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 2, 0, 1, 0, 1, 2, 0, 1, 0, 1, 2, 0, 1, 0, 1, 2, 0, 2, 0,
					1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 0, 2, 0, 2, 2, 0, 2, 0, 2, 2, 0, 2,
					0, 2, 2, 0, 1, 0, 1, 2, 0, 1, 0, 1, 2, 0, 1, 0, 1, 2, 0, 2, 0, 1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2,
					0, 2, 1, 0, 2, 0, 2, 1, 0, 0, 2, 0, 2, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 2, 0, 1, 0, 1, 2, 0, 1, 0, 1, 2, 0,
					1, 0, 1, 2, 0, 2, 0, 1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0
				};
		/**
		 * Mode 3 times equal mode 2's first 14 entries exactly, then differ by one or two units,
		 * for example 7252 here against 7253 there.
		 */
		int [] timesThree = {
					1504,/*1*/
					2003,/*2*/
					2502,/*3*/
					3002,/*4*/
					3253,/*5*/
					3504,/*6*/
					4003,/*7*/
					4502,/*8*/
					5002,/*9*/
					5253,/*10*/
					5504,/*11*/
					6003,/*12*/
					6502,/*13*/
					7002,/*14*/
					7252,/*15*/
					7502,/*16*/
					8003,/*17*/
					8504,/*18*/
					9004,/*19*/
					9252,/*20*/
					9502,/*21*/
					10002,/*22*/
					10503,/*23*/
					11003,/*24*/
					11254,/*25*/
					11504,/*26*/
					12002,/*27*/
					12502,/*28*/
					13003, /*29*/
					13253,/*30*/
				};
		int [] patternThree = {
					0, 2, 0, 1, 1, 0, 2, 0, 2, 1, 0, 2, 0, 1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 2, 0, 2, 0,
					1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 1, 0, 0, 2, 0, 1, 1, 0, 2, 0, 2, 1, 0, 2, 0,
					1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 1, 0, 2, 0, 2,
					2, 0, 2, 0, 1, 1, 0, 0, 2, 0, 1, 1, 0, 2, 0, 2, 1, 0, 2, 0, 1, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 1, 0, 2, 0,
					2, 2, 0, 2, 0, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 1, 0
				};
		/**
		 * Mode 4 times; gaps vary, for example 2311 - 1858 = 453, 3003 - 2311 = 692 and 3234 -
		 * 3003 = 231.
		 */
		int [] timesFour = {
					1858,/*1*/
					2311,/*2*/
					3003,/*3*/
					3234,/*4*/
					3696,/*5*/
					4157,/*6*/
					4619,/*7*/
					4850,/*8*/
					5080,/*9*/
					5542,/*10*/
					6004,/*11*/
					6465,/*12*/
					6696,/*13*/
					6927,/*14*/
					7388,/*15*/
					7850,/*16*/
					8312,/*17*/
					8773,/*18*/
					9235,/*19*/
					9694,/*20*/
					10155,/*21*/
					10386,/*22*/
					10617,/*23*/
					11079,/*24*/
					11540,/*25*/
					12002,/*26*/
					12463,/*27*/
					12925,/*28*/
					13387,/*29*/
					13848,/*30*/
					14079,/*31*/
					14310,/*32*/
					14771,/*33*/
					15233,/*34*/
					15695,/*35*/
					15925,/*36*/
					16156,/*37*/
					16618,/*38*/
					17079,/*39*/
					17541,/*40*/
					18003,/*41*/
		};
		int [] patternFour = {
					2, 0, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 0, 0, 2, 0, 2, 0, 1, 0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 1, 0, 0, 2,
					0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 0, 2, 0, 1, 0, 2, 0, 2,
					0, 0, 2, 0, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 0, 0, 2, 0, 2, 0, 1, 0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 1, 0, 0, 2,
					0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 0, 2, 0, 1, 0, 2, 0, 2,
					0, 0, 2, 0, 1, 0, 2, 0, 2, 2, 0, 2, 0, 1, 0, 0, 2, 0, 2, 0, 1, 0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 1, 0, 0, 2,
					0, 2, 1, 0, 2, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 0, 1, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 0, 2, 0, 1, 0, 2, 0, 2,
					0, 0
			};
		/**
		 * Mode 5 times, the only table that getDeltaTimes rescales before taking gaps; blank lines
		 * split it into groups of eight.
		 */
		int[] timesFive={	
					1504,
					1878,
					2441,
					2628,
					3002,
					3379,
					3753,
					3940,
					
					4129,
					4503,
					4877,
					5441,
					5627,
					6004,
					6378,
					6752,
					
					6942,
					7128,
					7502,
					7879,
					8440,
					8627,
					9003,
					9377,
					
					9754,
					9941,
					10128,
					10504,
					10878,
					11442,
					11629,
					12002,
					
					12379,
					12753,
					12940,
					13127,
					13504,
					13877,
					14441,
					14628,
					
					15002,
					15378,
					15752,
					15939,
					16129,
					16503,
			};
		int[] patternFive={
				2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0,
				2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 0, 0, 2, 1, 0, 2, 1, 0, 2, 0, 2,
				0, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0,
				2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 0, 0, 2, 1, 0, 2, 1, 0, 2, 0, 2,
				0, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0,
				2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 2, 0, 2, 0, 0, 2, 1, 0, 2, 1, 0, 2, 0, 2,
				0, 0
		};
		//把节拍时刻表换算成相邻节拍之间的时间间隔
		public final long[] getDeltaTimes(){
				log("translateDeltaTime1");
				// Stays null when mode matches no case, and that null is what the method returns.
				long result [] = null;
				switch (mode){
						case 1: 
								result = new long[timesOne.length];
								log("size= "+result.length);
								// The first gap is the first time itself, measured from zero: for
								// mode 1, 1848 and 2310 give result {1848, 462, ...}.
								result[0] = timesOne[0];
								for(int i=1;i<timesOne.length;i++){
										result[i] = timesOne[i] - timesOne[i-1];
								}
						break;
						case 2: 
								result = new long[timesTwo.length];
								log("size= "+result.length);
								result[0] = timesTwo[0];
								for(int i=1;i<timesTwo.length;i++){
										result[i] = timesTwo[i] - timesTwo[i-1];
								}
						break;
						case 3: 
								result = new long[timesThree.length];
								log("size= "+result.length);
								result[0] = timesThree[0];
								for(int i=1;i<timesThree.length;i++){
										result[i] = timesThree[i] - timesThree[i-1];
								}
						break;
						case 4: 
								result = new long[timesFour.length];
								log("size= "+result.length);
								result[0] = timesFour[0];
								for(int i=1;i<timesFour.length;i++){
										result[i] = timesFour[i] - timesFour[i-1];
								}
						break;
						
						case 5: 
								// Each absolute time is scaled by 10000/9375 (that is, 16/15) into
								// table first, and only then are gaps taken.
								long[] table = new long[timesFive.length];
								result = new long[timesFive.length];
								for(int i=0;i<timesFive.length;i++){
										// The product is formed in long and truncated per entry:
										// 1504 becomes 15040000 / 9375 = 1604 and 1878 becomes
										// 2003. Scaling the absolute times, not the gaps, keeps
										// the rounding from adding up, so the gaps still sum to
										// the last scaled time.
										table[i] = (long)timesFive[i]*10000/9375;
								}
								log("size= "+result.length);
								result[0] = table[0];
								for(int i=1;i<table.length;i++){
										// With the example above, the second gap is 2003 - 1604 =
										// 399.
										result[i] = table[i] - table[i-1];
								}
						break;
				
				}
				log("translateDeltaTime2");
				
				return result;
		
		}

		private static void log(String txt){
				System.out.println(txt);
		}

		//获取唱段节奏序列的方法
		public final int[] getPattern(){
				// Remains null for any mode without a case, and is returned that way.
				int [] result = null;
				switch(mode){
					case 1://第一段
						// The field's own array is returned, not a copy, so a caller that writes
						// into it changes this chart for every later call.
						result = patternOne;
					break;
					case 2://第二段
						result = patternTwo;
					break;
					case 3://第三段
						result = patternThree;
					break;
					case 4://第四段
						result = patternFour;
					break;
					case 5://第五段
						result = patternFive;
					break;
					default:
					break;
				}
				return result;
		}
}
