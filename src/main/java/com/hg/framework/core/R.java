package com.hg.framework.core;

public final class R {
    
    public static final class drawable {
        public static int drawableFirst = 0x7F0700A8;
        public static int drawableSecond = 0x7F0700A9;
    }
    
	public static final class bool {
		public static int boolFirst = 0x7F040002;
		public static int boolSecond = 0x7F040006;
	}

	public static final class id {
		public static int idFirst = 0x7F080046;
		public static int idSecond = 0x7F0800AB;
		public static int idThird = 0x7F0800AC;
		public static int idFourth = 0x7F0800AD;
		public static int idFifth = 0x7F0800AE;
		public static int idSixth = 0x7F0800AF;
		public static int idSeventh = 0x7F0800B0;
		public static int idEighth = 0x7F0800B9;
		public static int idNinth = 0x7F0800D1;
		public static int idTenth = 0x7F080129;
		public static int idEleventh = 0x7F08012C;
		public static int idTwelfth = 0x7F0801B1;
	}
    
    public static final class integer {
        public static int integerFirst = 0x7F090009;
    }
    
    public static final class layout {
        public static int layoutFirst = 0x7F0B002C;
        public static int layoutSecond = 0x7F0B002D;
        public static int layoutThird = 0x7F0B003D;
    }
    
    public static final class string {
        public static int stringFirst = 0x7F0E0001;
        public static int stringSecond = 0x7F0E0002;
        public static int stringThird = 0x7F0E0004;
        public static int stringFourth = 0x7F0E0009;
        public static int stringFifth = 0x7F0E000D;
        public static int stringSixth = 0x7F0E000E;
        public static int stringSeventh = 0x7F0E000F;
        public static int stringEighth = 0x7F0E0010;
        public static int stringNinth = 0x7F0E0011;
        public static int stringTenth = 0x7F0E0012;
        public static int stringEleventh = 0x7F0E0014;
        public static int stringTwelfth = 0x7F0E004F;
    }

    public static final class style {}

    public static final class xml {}
}
