package puzzle;
public class PlayTest {}
