/*
 * Reports JVM and host usage figures: CPU load, processor count, heap use ratio, heap limit and
 * Metaspace use ratio. The Metaspace pool and the operating system bean are looked up once per
 * instance. The constructor records whether the HotSpot-specific OS bean is present, so that
 * getCPULoad can fall back to it. getMetLoad returns -1, and getCPULoad a negative value, when a
 * figure is not available.
 */
package com.dalvelia.common.servlets.telemetry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

/** Class that allows to gather and return individual runtime information like CPU load and memory consumptions.
 * This implementation uses basic SUN libraries. Based on the VM implementation some of them might not work. 
 * 
 **/
@SuppressWarnings("javadoc")
public class SystemTelemetry
{
   public static MemoryPoolMXBean getMetaSpace( )
   {
      List < MemoryPoolMXBean > mBeans =
            ManagementFactory.getMemoryPoolMXBeans( );
      for( int i = 0; i < mBeans.size( ); i++ )
      {
         MemoryPoolMXBean mBean = mBeans.get( i );
         // The pool is matched by its exact name; a JVM without such a pool gives null, which
         // getMetLoad reports as -1.
         if( "Metaspace".equals( mBean.getName( ) ) )
         {
            return mBean;
         }
      }
      return null;
   }

   protected MemoryPoolMXBean metaSpace = getMetaSpace( );

   protected OperatingSystemMXBean osBean =
         ManagementFactory.getOperatingSystemMXBean( );

   /** SUN extended bean available? */
   protected boolean isSunAvailable;

   public SystemTelemetry( )
   {
      try // in case a non-SUN or non-HotSpot JVM is used
      {
         // Referring to the com.sun class throws NoClassDefFoundError on JVMs that lack it, hence
         // the catch.
         isSunAvailable = osBean instanceof com.sun.management.OperatingSystemMXBean;
      }
      catch( NoClassDefFoundError ndf )
      {
         isSunAvailable = false;
      }
   }

   public double getCPULoad( )
   {
      double load = osBean.getSystemLoadAverage( );
      // getSystemLoadAverage is negative where it is not supported. The fallback scales the 0 to 1
      // system CPU fraction by the processor count to match load-average units: 0.25 on 8
      // processors gives 2.0.
      if( ( load < 0 ) && isSunAvailable )
      {
         load =
               ( (com.sun.management.OperatingSystemMXBean) osBean ).getSystemCpuLoad( ) *
               getCPUAvail( );
      }
      return load;
   }

   protected int availCpu = -1;

   public int getCPUAvail( )
   {
      // -1 marks a count not yet read; once read, it is cached.
      if( availCpu == -1 )
      {
         availCpu = osBean.getAvailableProcessors( );
      }
      return availCpu;
   }

   public double getMemLoad( )
   {
      long max = Runtime.getRuntime( ).maxMemory( );
      long free = Runtime.getRuntime( ).freeMemory( );
      long total = Runtime.getRuntime( ).totalMemory( );
      // This is used heap over maximum heap: a total of 512 MB with 128 MB free and a 1024 MB
      // limit gives 0.375.
      return (double) ( total - free ) / max;
   }

   protected long availMem = -1;

   public long getMemAvail( )
   {
      if( availMem == -1 )
      {
         availMem = Runtime.getRuntime( ).maxMemory( );
      }
      return availMem;
   }

   public double getMetLoad( )
   {
      if( metaSpace == null )
      {
         return -1;
      }
      long max = metaSpace.getUsage( ).getMax( );
      long use = metaSpace.getUsage( ).getUsed( );
      // getMax is -1 when the pool has no defined limit, and getUsed is -1 when the used size is
      // undefined.
      if( ( max == -1 ) || ( use == -1 ) )
      {
         return -1;
      }
      return (double) use / max;
   }
}
