package puzzle;
public class RulesTest {}
