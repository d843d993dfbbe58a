package puzzle;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet runs for the whole JVM: the start comes first and the exit last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class,MenuTest.class,ScoreTableTest.class,PlayTest.class,RulesTest.class,ExitTest.class})
public class AllTests {}
